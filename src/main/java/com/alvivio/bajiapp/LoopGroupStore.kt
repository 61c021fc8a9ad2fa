package com.alvivio.bajiapp

import android.content.Context
import com.alvivio.bajiapp.MainActivity.LoopGroup

/**
 * Saved loop groups in their order (keys joined by LoopGroupKeyFormatter) and the loop slots'
 * draft (ids and filled flags, so a real id 0 and an empty slot stay apart).
 */
internal object LoopGroupStore {
    private fun groups(c: Context) = c.getSharedPreferences("loop_groups", Context.MODE_PRIVATE)
    private fun draft(c: Context) = c.getSharedPreferences("loop_slot_draft", Context.MODE_PRIVATE)
    private fun ids(s: String?): List<Long> = s.orEmpty().split(',').mapNotNull { it.toLongOrNull() }

    fun load(c: Context): List<LoopGroup> {
        val p = groups(c)
        return p.getString("order", "").orEmpty().split(',').mapNotNull { key ->
            p.getString("name_$key", null)?.let { LoopGroup(key, it, ids(p.getString("ids_$key", null))) }
        }
    }

    fun save(c: Context, list: List<LoopGroup>) {
        val e = groups(c).edit().clear()
        list.forEach { e.putString("name_${it.key}", it.name).putString("ids_${it.key}", it.ids.joinToString(",", transform = SlotDraftIdFormatter)) }
        e.putString("order", list.joinToString(",", transform = LoopGroupKeyFormatter)).apply()
    }

    fun loadDraft(c: Context, slots: Array<Long?>) {
        val p = draft(c)
        val flags = p.getString("flags", "").orEmpty().split(',')
        ids(p.getString("ids", null)).forEachIndexed { i, id -> if (i < slots.size) slots[i] = id.takeIf { flags.getOrNull(i) == "1" } }
    }

    fun saveDraft(c: Context, slots: Array<Long?>) {
        draft(c).edit().putString("ids", slots.joinToString(",", transform = SlotDraftIdFormatter))
            .putString("flags", slots.map { it != null }.joinToString(",", transform = SlotDraftFlagFormatter)).apply()
    }
}
