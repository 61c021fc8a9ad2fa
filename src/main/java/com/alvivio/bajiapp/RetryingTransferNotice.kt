package com.alvivio.bajiapp

/** Shows the "transfer interrupted, retrying" status line; both arguments are ignored. */
internal class RetryingTransferNotice(private val activity: MainActivity) : (String, String) -> Unit {
    /**
     * Parameters exist only to fit the (String, String) -> Unit callback type.
     */
    override fun invoke(path: String, error: String) {
        activity.step(activity.getString(R.string.m_device_transfer_interrupted_retrying))
    }
}
