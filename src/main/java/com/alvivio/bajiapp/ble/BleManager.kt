/*
 * Manages one Bluetooth LE link to a device that advertises Protocol.SERVICE. It covers scanning,
 * connecting, service discovery, MTU negotiation, enabling two notifications, and serialized
 * characteristic reads, writes and RSSI reads. Most asynchronous GATT requests store a
 * CompletableDeferred in a single-slot field; the per-connection BluetoothGattCallback completes
 * it, and the suspending caller awaits it with a timeout. A connection-attempt counter checked by
 * ownsGatt makes callbacks from a superseded BluetoothGatt get ignored or closed. connectionMutex
 * serializes connect and recovery after a service change, opMutex serializes reads, writes and
 * RSSI, and disconnect completes every pending deferred so waiters return at once.
 */
package com.alvivio.bajiapp.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import com.alvivio.bajiapp.R
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lint's permission check is suppressed for the whole class, so the Bluetooth permissions must
 * already be granted before any method here is called.
 */
@SuppressLint("MissingPermission")
class BleManager(private val context: Context) {

    companion object {
        /** 非 GATT 的断开状态码：尚未断开 / App 主动断开。 */
        const val STATUS_NONE = -1
        /**
         * Both values are negative and are set only by this class: STATUS_NONE before any
         * disconnect, STATUS_APP_INITIATED by disconnect when a link or GATT object existed.
         */
        const val STATUS_APP_INITIATED = -2

        /** 单次 GATT 操作最多尝试 2 次（首发 1 次 + 重试 1 次）。 */
        private const val GATT_OPERATION_MAX_ATTEMPTS = 2
        /** 重试前的等待时间。 */
        private const val GATT_OPERATION_RETRY_DELAY_MS = 150L
    }

    /** GATT 回调跨线程可见;连接代际用于隔离旧 callback。 */
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Set only at the very end of a fully successful connect, and cleared by both disconnect
     * paths, so a non-null address means notifications were enabled.
     */
    @Volatile var connectedAddress: String? = null
        private set
    @Volatile var connectedName: String? = null
        private set
    /**
     * Starts at the 23-byte default and is reset to 23 by disconnect; writeChar allows at most mtu
     * - 3 payload bytes, so 20 bytes before negotiation.
     */
    var mtu: Int = 23
        private set
    @Volatile private var connected = false
    /**
     * Guards gatt and connectionAttempt together, so the ownership check and the swap of the
     * current GATT object cannot interleave.
     */
    private val gattStateLock = Any()
    /**
     * Generation number of the current connection; each callback object captures the value it was
     * created with, and any bump makes older callbacks fail ownsGatt.
     */
    private val connectionAttempt = AtomicLong(0)
    /**
     * Bumped by each service-change callback and by disconnect; a recovery job only proceeds if
     * the value it was launched with is still current.
     */
    private val serviceGeneration = AtomicLong(0)
    /**
     * SupervisorJob keeps one failed recovery job from cancelling the scope for later ones.
     */
    private val callbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 连接阶段各步的等待 deferred */
    @Volatile private var connectDeferred: CompletableDeferred<Boolean>? = null
    @Volatile private var discoverDeferred: CompletableDeferred<Boolean>? = null
    @Volatile private var mtuDeferred: CompletableDeferred<Int>? = null
    /**
     * 读特征回调的等待 deferred。BluetoothGatt.readCharacteristic 是异步的，
     * 必须挂起等 onCharacteristicRead 回来。
     */
    @Volatile private var readDeferred: CompletableDeferred<ByteArray?>? = null
    /**
     * 需要回调的写等待 onCharacteristicWrite；Write Without Response 不设 deferred。
     */
    @Volatile private var writeDeferred: CompletableDeferred<Boolean>? = null
    /** CCCD 写入 ack 锁：onDescriptorWrite 由 enableNotify 等待 */
    @Volatile private var descDeferred: CompletableDeferred<Boolean>? = null
    /** 回调只认当前期待的 characteristic uuid，迟到回调不会误完成另一特征的等待。 */
    @Volatile private var expectedWriteUuid: UUID? = null
    @Volatile private var expectedReadUuid: UUID? = null
    @Volatile private var expectedDescriptorCharUuid: UUID? = null
    @Volatile private var serviceChangedJob: Job? = null
    /**
     * While true, findChar returns null, and reads, writes and RSSI reads are refused until
     * recovery re-enables notifications or disconnect clears it.
     */
    @Volatile private var servicesRefreshing = false

    /** RSSI 读取的等待 deferred。 */
    @Volatile private var rssiDeferred: CompletableDeferred<Int?>? = null

    /** 成功读到 RSSI 时回调。 */
    var onRssi: ((Int) -> Unit)? = null

    /** 收到 notify 后把 (charUuid, value) 发到 SharedFlow */
    val notifications = MutableSharedFlow<Pair<UUID, ByteArray>>(replay = 0, extraBufferCapacity = 128)

    /** GATT 断开（或带通知的主动断开）时回调。 */
    var onDisconnected: (() -> Unit)? = null

    /**
     * 串行化 GATT 读写操作——GATT 客户端不能并发读写多个特征。
     * readDeferred / writeDeferred / rssiDeferred 是单实例，串行化之后不会被并发覆写。
     */
    private val opMutex = Mutex()

    /** 串行化整个连接建立流程与服务变化后的恢复流程。 */
    private val connectionMutex = Mutex()

    /** 最近一次断开的状态码与原因。 */
    @Volatile var lastDisconnectStatus: Int = STATUS_NONE
        private set
    @Volatile var lastDisconnectReason: String = "尚未断开"
        private set

    /**
     * True once STATE_CONNECTED has arrived for the owned GATT, which is before discovery and
     * notification setup finish inside connect.
     */
    val isConnected: Boolean get() = gatt != null && connected

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    val bluetoothEnabled: Boolean get() = adapter?.isEnabled == true

    /** 校验地址后取 device */
    fun remoteDevice(address: String): BluetoothDevice? {
        // Returns null for a malformed address, a missing adapter, or an exception from
        // getRemoteDevice.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null
        return runCatching { adapter?.getRemoteDevice(address) }.getOrNull()
    }

    /**
     * 读 RSSI。未连接、服务刷新中或 GATT 操作锁被占用时直接返回 true；
     * 回调 2s 内未到返回 false。
     */
    suspend fun readRssi(): Boolean {
        // Returning true here means the read was skipped rather than failed; only a missing
        // callback yields false, which the log below treats as the signal to stop polling.
        if (!connected || servicesRefreshing) return true
        // tryLock instead of lock so an RSSI poll never queues behind a long read or write.
        if (!opMutex.tryLock()) return true
        try {
            val g = gatt ?: return true
            val deferred = CompletableDeferred<Int?>()
            rssiDeferred = deferred
            // A thrown exception counts as not started, and the slot is cleared so a late callback
            // finds nothing to complete.
            val started = runCatching { g.readRemoteRssi() }.getOrDefault(false)
            if (!started) {
                rssiDeferred = null
                return true
            }
            var callbackReturned = false
            try {
                // callbackReturned is set only through the lambda given to the await helper; if it
                // stays false, the read is treated as timed out.
                deferred.awaitReadRssi(2000L, "BajiBle", "readRssi") { callbackReturned = true }
            } catch (_: TimeoutCancellationException) {}
            // Clears the slot only if it still holds this read's deferred, so a newer one set
            // elsewhere is not wiped.
            if (rssiDeferred === deferred) rssiDeferred = null
            if (!callbackReturned) {
                Log.w("BajiBle", "RSSI 读取超时,停止本次连接的 RSSI 轮询")
                return false
            }
            return true
        } finally {
            opMutex.unlock()
        }
    }

    /**
     * Rejects any callback whose captured attempt is stale. With allowAdopt, the first of
     * connectGatt's return or STATE_CONNECTED to arrive installs the candidate, so either ordering
     * works.
     */
    private fun ownsGatt(attempt: Long, candidate: BluetoothGatt, allowAdopt: Boolean = false): Boolean {
        synchronized(gattStateLock) {
            if (connectionAttempt.get() != attempt) return false
            if (gatt == null && allowAdopt) gatt = candidate
            return gatt === candidate
        }
    }

    /** GATT 断开状态码转可读原因。 */
    private fun describeGattStatus(status: Int): String = when (status) {
        // Codes not listed here, for example 257, map to the unknown label.
        0 -> "正常"
        8 -> "链路超时/超出范围"
        19 -> "设备主动断开"
        22 -> "本机主动断开"
        34 -> "链路管理超时"
        62 -> "建链失败"
        133 -> "协议栈通用错误"
        else -> "未知"
    }

    /**
     * Drops the GATT only if it is still the current one for this attempt, then bumps the counter
     * so its later callbacks are ignored.
     */
    private fun retireGatt(attempt: Long, candidate: BluetoothGatt) {
        synchronized(gattStateLock) {
            if (connectionAttempt.get() != attempt || gatt !== candidate) return
            gatt = null
            connectionAttempt.incrementAndGet()
        }
    }

    /**
     * Each connection gets its own callback object bound to its attempt number; every handler
     * first checks ownsGatt.
     */
    private fun callbackFor(attempt: Long): BluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Connection events from a GATT that lost ownership are closed immediately, so a stale
            // link is not left open.
            if (!ownsGatt(attempt, g, allowAdopt = true)) {
                runCatching { g.close() }
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    connected = true
                    connectDeferred?.complete(true)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // 记录断开原因
                    lastDisconnectStatus = status
                    lastDisconnectReason = describeGattStatus(status)
                    // 在 logcat 留痕便于现场排查
                    Log.w(
                        "BajiBle",
                        "GATT 断开 status=$status(${lastDisconnectReason}) 设备=${connectedName}",
                    )
                    // 收口在途 deferred，避免等待方卡到超时
                    connected = false
                    connectedName = null
                    connectedAddress = null
                    // Retires the GATT before the deferreds complete, so a waiter that resumes
                    // sees gatt as null.
                    retireGatt(attempt, g)
                    connectDeferred?.complete(false)
                    writeDeferred?.complete(false)
                    descDeferred?.complete(false)
                    discoverDeferred?.complete(false)
                    // An MTU waiter receives the last known value rather than a failure marker.
                    mtuDeferred?.complete(mtu)
                    readDeferred?.complete(null)
                    rssiDeferred?.complete(null)
                    expectedWriteUuid = null
                    expectedReadUuid = null
                    expectedDescriptorCharUuid = null
                    runCatching { g.close() }
                    // The listener fires for every remote or stack-initiated disconnect that
                    // reaches this owned GATT, whatever the status code.
                    onDisconnected?.invoke()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (!ownsGatt(attempt, g)) return
            discoverDeferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onServiceChanged(g: BluetoothGatt) {
            // API 31+ 服务表变化：有在途事务则直接断开，否则在后台重新发现服务并恢复通知。
            // serviceGeneration 用来识别此轮发现是否被 disconnect/新一轮变化取消。
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !ownsGatt(attempt, g)) return
            // connectionMutex being held also counts, so a service change during connect or an
            // earlier recovery takes the disconnect path.
            val transferInFlight = hasInFlightGattOperation()
            val generation = serviceGeneration.incrementAndGet()
            servicesRefreshing = true
            Log.w(
                "BajiBle",
                "收到系统 GATT 服务变更通知，${if (transferInFlight) "存在在途事务，准备重连" else "开始重发现"}",
            )
            // Runs before either branch, so pending waiters fail fast whether the link is dropped
            // or rediscovered.
            completeInFlightOperationsForServiceChange()
            if (transferInFlight) {
                disconnect(
                    notifyListener = true,
                    reason = "GATT 服务变化且存在在途事务",
                )
                return
            }
            // Only the newest change runs recovery; an older job is cancelled, and its stale
            // generation would also stop it.
            serviceChangedJob?.cancel()
            serviceChangedJob = callbackScope.launchRecoverServicesAfterChange(this@BleManager, attempt, generation, g)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            if (!ownsGatt(attempt, g)) return
            rssiDeferred?.complete(if (status == BluetoothGatt.GATT_SUCCESS) rssi else null)
            // Only successful, negative readings reach onRssi, while any status still completes
            // the waiter (null on failure).
            if (status == BluetoothGatt.GATT_SUCCESS && rssi < 0) {
                onRssi?.invoke(rssi)
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (!ownsGatt(attempt, g)) return
            // A failed negotiation keeps the previous mtu but still completes the waiter with it.
            if (status == BluetoothGatt.GATT_SUCCESS) this@BleManager.mtu = mtu
            mtuDeferred?.complete(this@BleManager.mtu)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // 只认当前期待特征的写回调
            if (!ownsGatt(attempt, g) || c.uuid != expectedWriteUuid) return
            writeDeferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        @Deprecated("API<33 路径")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // API<33 path; onCharacteristicRead(g, c, value, status) newer overload handles API>=33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            if (!ownsGatt(attempt, g) || c.uuid != expectedReadUuid) return
            val d = readDeferred ?: return
            // The characteristic's value field can be reused by the stack, so a copy is handed to
            // the waiter.
            val v = if (status == BluetoothGatt.GATT_SUCCESS) c.value?.copyOf() else null
            d.complete(v)
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            if (!ownsGatt(attempt, g) || c.uuid != expectedReadUuid) return
            val v = if (status == BluetoothGatt.GATT_SUCCESS) value.copyOf() else null
            // Reads of an unexpected characteristic were rejected above, so a late read of a
            // previous UUID cannot complete this waiter.
            readDeferred?.complete(v)
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            d: BluetoothGattDescriptor,
            status: Int,
        ) {
            // Matches the ack by the descriptor's parent characteristic, because the CCCD UUID is
            // the same on every characteristic.
            if (!ownsGatt(attempt, g) || d.characteristic.uuid != expectedDescriptorCharUuid) return
            descDeferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        @Deprecated("API<33 路径")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            if (!ownsGatt(attempt, g)) return
            val value = c.value ?: return
            // tryEmit never suspends the binder thread; with 128 buffered items and a slow
            // collector it returns false and the value is dropped.
            notifications.tryEmit(c.uuid to value.copyOf())
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (!ownsGatt(attempt, g)) return
            notifications.tryEmit(c.uuid to value.copyOf())
        }
    }

    /** 按服务 UUID 扫描设备。返回一个可主动停止扫描的回调。 */
    fun startScan(onFound: (Found) -> Unit): () -> Unit {
        // Without an adapter or scanner, NoOpScanStopper is returned instead and nothing is
        // scanned.
        val scanner = adapter?.bluetoothLeScanner ?: return NoOpScanStopper
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(Protocol.SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Name fallback order: scan record name, then cached device name, then the
                // unknown-device string resource.
                val name = result.scanRecord?.deviceName ?: result.device.name
                    ?: context.getString(R.string.r_unknown_device)
                // Repeated advertisements from the same device invoke onFound each time;
                // deduplication is left to the caller.
                onFound(Found(result.device, name, result.rssi))
            }
        }
        scanner.startScan(listOf(filter), settings, cb)
        // The returned stopper swallows exceptions, so it may be called more than once or after
        // Bluetooth is off.
        return { runCatching { scanner.stopScan(cb) } }
    }

    data class Found(val device: BluetoothDevice, val name: String, val rssi: Int)

    /** 连接 + 发现服务 + 协商 MTU + 订阅两个 notify。成功后 mtu 字段即实际协商值。 */
    suspend fun connect(device: BluetoothDevice, name: String): Boolean {
        connectionMutex.withLock {
            // Clears any earlier link first. If the counter was 5, disconnect makes it 6 and the
            // next line makes it 7, so callbacks from attempt 5 are all ignored.
            disconnect()
            val attempt = connectionAttempt.incrementAndGet()

            val connectDef = CompletableDeferred<Boolean>()
            connectDeferred = connectDef
            // autoConnect is false, which gives a direct connection attempt; the LE transport is
            // forced.
            val newGatt = device.connectGatt(context, false, callbackFor(attempt), BluetoothDevice.TRANSPORT_LE)
            // Fails if a disconnect or another attempt has bumped the counter before connectGatt
            // returned.
            if (!ownsGatt(attempt, newGatt, allowAdopt = true)) {
                runCatching { newGatt.close() }
                return false
            }
            // Timeout or a disconnect callback both give false; the 12 s wait covers only link
            // establishment.
            val linked = try { connectDef.awaitConnect(12_000, "BajiBle", "connect") } catch (_: TimeoutCancellationException) { false }
            if (!linked) {
                disconnect(); return false
            }

            // 发现服务；缺预期服务时，API 31 以下清 GATT 缓存后重试一次发现。
            if (!discoverServicesOnce()) { disconnect(); return false }
            if (gatt?.getService(Protocol.SERVICE) == null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Log.w("BajiBle", "未发现预期服务,清 GATT 缓存后重试一次")
                    // Below API 31, the hidden refresh clears cached services, and the 300 ms
                    // pause precedes the second discovery.
                    refreshGattCache()
                    delay(300)
                    if (!discoverServicesOnce()) { disconnect(); return false }
                } else {
                    Log.w("BajiBle", "API 31+ 未发现预期服务，等待公开服务变更机制后重连")
                }
                // Reached on API 31+ with no retry, so a still-missing service always fails the
                // connect.
                if (gatt?.getService(Protocol.SERVICE) == null) { disconnect(); return false }
            }

            // 协商 MTU
            val mtuDef = CompletableDeferred<Int>()
            mtuDeferred = mtuDef
            // requestMtu returns false when the request cannot be queued; the mtu field then stays
            // 23.
            if (gatt?.requestMtu(512) == true) {
                mtuDef.awaitMtu(4_000)
            }
            // Completed here too, so a refused or timed-out request does not stay in flight.
            mtuDef.complete(mtu)

            // 订阅两个 notify
            if (!enableNotify(Protocol.CHAR_STATUS)) { disconnect(); return false }
            // Both subscriptions must succeed; enableNotify has already disconnected on a missing
            // ack, and this second disconnect only tidies state.
            if (!enableNotify(Protocol.CHAR_IMAGE_STATUS)) { disconnect(); return false }

            // Set only here, after every step has passed.
            connectedAddress = device.address
            connectedName = name
            return true
        }
    }

    /**
     * 断开连接并清理 GATT。连接代际递增后，旧 GATT 的迟到回调由 ownsGatt 忽略。
     */
    fun disconnect(notifyListener: Boolean = false, reason: String = "调用方主动断开") {
        // Records an app-initiated status only when a link or GATT object existed, so a redundant
        // call keeps the last remote reason.
        val wasConnected = connected || gatt != null
        if (wasConnected) {
            lastDisconnectStatus = STATUS_APP_INITIATED
            lastDisconnectReason = reason
            if (notifyListener) {
                Log.w("BajiBle", "App 主动断开:$reason")
            }
        }
        // Bumping the attempt under the lock before closing means the STATE_DISCONNECTED caused by
        // old.disconnect() fails ownsGatt; onDisconnected therefore fires here only when
        // notifyListener is true.
        val old = synchronized(gattStateLock) {
            connectionAttempt.incrementAndGet()
            val current = gatt
            gatt = null
            current
        }
        // Cancels recovery and bumps serviceGeneration so a job already past cancellation points
        // sees a stale generation.
        serviceChangedJob?.cancel()
        serviceChangedJob = null
        servicesRefreshing = false
        serviceGeneration.incrementAndGet()
        // Both calls sit in one runCatching, so if disconnect throws, close is skipped.
        runCatching { old?.disconnect(); old?.close() }
        connected = false
        connectedName = null
        connectedAddress = null
        // Reset before completing mtuDeferred, so an MTU waiter receives 23.
        mtu = 23
        // 完成所有 deferred，等待中的 await 立刻拿到 false/null 返回，不必等超时
        connectDeferred?.complete(false)
        discoverDeferred?.complete(false)
        mtuDeferred?.complete(mtu)
        writeDeferred?.complete(false)
        descDeferred?.complete(false)
        readDeferred?.complete(null)
        rssiDeferred?.complete(null)
        expectedWriteUuid = null
        expectedReadUuid = null
        expectedDescriptorCharUuid = null
        // Callers that pass false, such as connect, handle the outcome themselves and are not
        // reported.
        if (notifyListener) onDisconnected?.invoke()
    }

    private suspend fun discoverServicesOnce(): Boolean {
        val def = CompletableDeferred<Boolean>()
        // The slot is replaced before the null check, so a previous discovery waiter is simply
        // dropped.
        discoverDeferred = def
        val g = gatt ?: return false
        // A request the stack refuses returns false at once, without waiting.
        if (!g.discoverServices()) return false
        return try { def.awaitDiscoverServices(8_000, "BajiBle", "discoverServices") } catch (_: TimeoutCancellationException) { false }
    }

    /**
     * True if any lock is held, any deferred is still pending, or any expected UUID is set; any
     * single sign is enough to force a disconnect on a service change.
     */
    private fun hasInFlightGattOperation(): Boolean = opMutex.isLocked ||
        connectionMutex.isLocked ||
        writeDeferred?.isActive == true ||
        readDeferred?.isActive == true ||
        descDeferred?.isActive == true ||
        discoverDeferred?.isActive == true ||
        mtuDeferred?.isActive == true ||
        rssiDeferred?.isActive == true ||
        expectedWriteUuid != null ||
        expectedReadUuid != null ||
        expectedDescriptorCharUuid != null

    /**
     * Like disconnect's cleanup but without touching the GATT, the connection flags or
     * connectDeferred.
     */
    private fun completeInFlightOperationsForServiceChange() {
        discoverDeferred?.complete(false)
        mtuDeferred?.complete(mtu)
        writeDeferred?.complete(false)
        descDeferred?.complete(false)
        readDeferred?.complete(null)
        rssiDeferred?.complete(null)
        expectedWriteUuid = null
        expectedReadUuid = null
        expectedDescriptorCharUuid = null
    }

    /**
     * Takes connectionMutex before opMutex, the same outer-to-inner order used elsewhere, so it
     * waits for any connect or read and write to finish.
     */
    internal suspend fun recoverServicesAfterChange(attempt: Long, generation: Long, changedGatt: BluetoothGatt) {
        connectionMutex.withLock {
            opMutex.withLock {
                // Exits quietly if a newer change or a disconnect superseded this run, or if the
                // link has already dropped.
                if (serviceGeneration.get() != generation || !ownsGatt(attempt, changedGatt) || !connected) {
                    return
                }
                if (!discoverServicesOnce() || !ownsGatt(attempt, changedGatt)) {
                    disconnect(notifyListener = true, reason = "服务变化后重新发现失败")
                    return
                }
                // Checks changedGatt directly, which ownsGatt has just confirmed is still the
                // current GATT.
                if (changedGatt.getService(Protocol.SERVICE) == null) {
                    disconnect(notifyListener = true, reason = "服务变化后 FF01 缺失")
                    return
                }
                // Must be cleared before enableNotify, because findChar returns null while
                // refreshing.
                servicesRefreshing = false
                if (!enableNotify(Protocol.CHAR_STATUS) || !enableNotify(Protocol.CHAR_IMAGE_STATUS)) {
                    disconnect(notifyListener = true, reason = "服务变化后恢复通知失败")
                } else {
                    Log.i("BajiBle", "GATT 服务重发现完成，FF05/FF12 通知已恢复")
                }
            }
        }
    }

    /**
     * 通过反射调用隐藏的 BluetoothGatt.refresh() 清除服务缓存；不可用时忽略。
     */
    private fun refreshGattCache() {
        try {
            val g = gatt ?: return
            // getMethod throws if the hidden method does not exist; the catch below turns that
            // into a no-op.
            val m = g.javaClass.getMethod("refresh")
            m.invoke(g)
        } catch (e: Exception) {
            // 隐藏 API 不可用时不做处理
        }
    }

    /**
     * Looks only inside Protocol.SERVICE, so characteristics of other services are never found.
     */
    private fun findChar(uuid: UUID): BluetoothGattCharacteristic? =
        if (servicesRefreshing) {
            null
        } else {
            gatt?.getService(Protocol.SERVICE)?.getCharacteristic(uuid)
        }

    /** 查特征是否存在 */
    fun hasChar(uuid: UUID): Boolean = findChar(uuid) != null

    /**
     * 订阅 notify 特征（CCCD 写），等 onDescriptorWrite ack 才返回。
     *
     * expectedDescriptorCharUuid 让 callback 按 char.uuid 过滤，只接受当前特征的 ack。
     * 回调 5s 内未到则断开。
     */
    private suspend fun enableNotify(charUuid: UUID): Boolean {
        // Does not take opMutex; it is called from connect and from recovery, which already hold
        // the locks they need.
        val g = gatt ?: return false
        val c = findChar(charUuid) ?: return false
        // Enables local delivery first; the CCCD write below tells the peripheral to start
        // sending.
        if (!g.setCharacteristicNotification(c, true)) return false
        val cccd = c.getDescriptor(Protocol.CCCD) ?: return false
        val def = CompletableDeferred<Boolean>()
        descDeferred = def
        expectedDescriptorCharUuid = charUuid
        // API 33+ returns a status code; older versions set the descriptor value and return a
        // boolean.
        val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                g.writeDescriptor(cccd)
            }
        }
        // A request that could not be queued clears the slots so no callback can complete them.
        if (!queued) {
            if (descDeferred === def) descDeferred = null
            expectedDescriptorCharUuid = null
            return false
        }
        var callbackReturned = false
        val ok = try {
            def.awaitNotifyCompleted(5_000, "BajiBle", "enableNotify $charUuid") { callbackReturned = true }
        } catch (_: TimeoutCancellationException) { false }
        if (descDeferred === def) descDeferred = null
        expectedDescriptorCharUuid = null
        // No ack within 5 s means the link is unusable; a negative ack only returns false.
        if (!callbackReturned) disconnect()
        return ok
    }

    /**
     * 写特征。按特征属性与 noResponse 选择写类型；Write Without Response 提交成功即返回 true，
     * 需要回调的写等待 onCharacteristicWrite。提交或回调失败时 150ms 后重试一次，回调 8s 超时则断开。
     */
    suspend fun writeChar(charUuid: UUID, bytes: ByteArray, noResponse: Boolean): Boolean =
        opMutex.withLock {
            // No writes while services are being rediscovered after a change.
            if (servicesRefreshing) return@withLock false
            val g = gatt ?: return@withLock false
            val c = findChar(charUuid) ?: return@withLock false
            // Example: with mtu 185 the limit is 182 bytes; larger payloads fail instead of being
            // split.
            if (bytes.size > mtu - 3) return@withLock false

            val props = c.properties
            val canWrite = props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
            val canWriteNoRsp = props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
            // The caller's noResponse is a preference. Example: noResponse true on a
            // characteristic with only PROPERTY_WRITE uses an acknowledged write, and false with
            // only PROPERTY_WRITE_NO_RESPONSE uses no-response.
            val writeType = when {
                noResponse && canWriteNoRsp -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                canWrite -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                canWriteNoRsp -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                else -> return@withLock false
            }
            // Only acknowledged writes get a deferred and a callback wait.
            val needsAck = writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

            // At most two passes; return@repeat moves to the next pass, and any other path leaves
            // the lock block.
            repeat(GATT_OPERATION_MAX_ATTEMPTS) { attempt ->
                val def = if (needsAck) {
                    CompletableDeferred<Boolean>()
                } else {
                    null
                }
                writeDeferred = def
                expectedWriteUuid = charUuid
                val submit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(c, bytes, writeType) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        c.writeType = writeType
                        c.value = bytes
                        g.writeCharacteristic(c)
                    }
                }
                // Retry needs a pass left, a live link and an unchanged GATT; otherwise control
                // falls to the final false.
                if (!submit) {
                    if (writeDeferred === def) writeDeferred = null
                    expectedWriteUuid = null
                    if (attempt < GATT_OPERATION_MAX_ATTEMPTS - 1 && connected && gatt === g) {
                        Log.w("BajiBle", "写特征提交失败，150ms 后重试一次 uuid=$charUuid")
                        delay(GATT_OPERATION_RETRY_DELAY_MS)
                        return@repeat
                    }
                } else if (def == null) {
                    // A no-response write counts as done once queued; the 20 ms pause keeps the op
                    // lock held before the next operation can start.
                    delay(20)
                    expectedWriteUuid = null
                    return@withLock true
                } else {
                    var waitCompleted = false
                    val r = try {
                        def.awaitWriteCompleted(8_000, "BajiBle", "writeChar $charUuid") { waitCompleted = true }
                    } catch (_: TimeoutCancellationException) { null }
                    if (writeDeferred === def) writeDeferred = null
                    expectedWriteUuid = null
                    // No callback within 8 s drops the whole connection with notification, and
                    // there is no retry.
                    if (!waitCompleted) {
                        disconnect(notifyListener = true, reason = "写特征回调超时(8s)")
                        return@withLock false
                    }
                    // A callback with a non-success status gives false here and may be retried
                    // once.
                    if (r == true) return@withLock true
                    if (attempt < GATT_OPERATION_MAX_ATTEMPTS - 1 && connected && gatt === g) {
                        Log.w("BajiBle", "写特征回调失败，150ms 后重试一次 uuid=$charUuid")
                        delay(GATT_OPERATION_RETRY_DELAY_MS)
                        return@repeat
                    }
                }
                // Reached when a submit fails with no retry left or the link changed.
                return@withLock false
            }
            // Not reached, because each pass returns or continues; it only supplies the block's
            // result type.
            false
        }

    /**
     * 读特征，等 onCharacteristicRead 回调返回数据的副本。
     * 提交或回调失败时 150ms 后重试一次，回调 8s 超时则断开；失败返回 null。
     */
    suspend fun readChar(charUuid: UUID): ByteArray? = opMutex.withLock {
        if (servicesRefreshing) return@withLock null
        val g = gatt ?: return@withLock null
        val c = findChar(charUuid) ?: return@withLock null

        repeat(GATT_OPERATION_MAX_ATTEMPTS) { attempt ->
            val def = CompletableDeferred<ByteArray?>()
            readDeferred = def
            expectedReadUuid = charUuid
            // No API-level branch: readCharacteristic returns a boolean on every version, and the
            // value arrives via whichever read callback applies.
            val submitted = g.readCharacteristic(c)
            if (!submitted) {
                if (readDeferred === def) readDeferred = null
                expectedReadUuid = null
                // Example: a first refused submit on a live link waits 150 ms and retries; a
                // second refusal returns null.
                if (attempt >= GATT_OPERATION_MAX_ATTEMPTS - 1 || !connected || gatt !== g) {
                    return@withLock null
                }
                Log.w("BajiBle", "读特征提交失败，150ms 后重试一次 uuid=$charUuid")
                delay(GATT_OPERATION_RETRY_DELAY_MS)
            } else {
                var waitCompleted = false
                val result = try {
                    def.awaitReadValue(8_000, "BajiBle", "readChar $charUuid") { waitCompleted = true }
                } catch (_: TimeoutCancellationException) { null }
                if (readDeferred === def) readDeferred = null
                expectedReadUuid = null
                // A missing callback drops the connection rather than retrying.
                if (!waitCompleted) {
                    disconnect(notifyListener = true, reason = "读特征回调超时(8s)")
                    return@withLock null
                }
                // An empty array is a success and is returned; only null, meaning failure status
                // or a completion during disconnect, is retried.
                if (result != null) return@withLock result

                if (attempt >= GATT_OPERATION_MAX_ATTEMPTS - 1 || !connected || gatt !== g) {
                    return@withLock null
                }
                Log.w("BajiBle", "读特征回调失败，150ms 后重试一次 uuid=$charUuid")
                delay(GATT_OPERATION_RETRY_DELAY_MS)
            }
        }
        // Only reached after both passes fall through without returning.
        null
    }
}
