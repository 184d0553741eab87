/*
 * Lists the six app sections, each pairing a display title and subtitle with an icon; entries are
 * serializable.
 */
package com.calbevex.iplan.app

import com.calbevex.iplan.ui.components.AppIcon
import kotlinx.serialization.Serializable

@Serializable
enum class Feature(val title: String, val subtitle: String, val icon: AppIcon) {
  Todo("待办", "把想做的事，慢慢安排好", AppIcon.Todo),
  Records("记录", "留意每天的小小积累", AppIcon.Habit),
  Notes("笔记", "写下值得留下的片刻", AppIcon.Note),
  Anniversary("纪念日", "记住那些特别的日子", AppIcon.Calendar),
  Timeline("时间线", "看看时间留在哪里", AppIcon.Clock),
  Review("复盘", "回看、整理，再出发", AppIcon.Review),
}
