/*
 * Enumerates three benefits, each with a title, description, drawable resource and action label
 * for display.
 */
package com.calbevex.iplan.feature.habit

import com.calbevex.iplan.R

/**
 * image holds a drawable resource id, and two entries share the same drawable.
 */
enum class RecordBenefit(val title: String, val description: String, val image: Int, val action: String) {
    CheckIn("漏记的一天，也能补回来", "补录过去日期的习惯打卡。", R.drawable.pro_feature_habit_checkin_backfill, "立即补录"),
    FocusBackfill("补录专注", "补上之前忘记记录的专注时间。", R.drawable.pro_feature_unlimited_backfill, "立即补录"),
    FocusEdit("编辑专注记录", "调整历史专注的时间和关联习惯。", R.drawable.pro_feature_unlimited_backfill, "了解会员"),
}
