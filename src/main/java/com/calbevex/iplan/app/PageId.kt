/*
 * Enumerates the pages the app can navigate to, each entry carrying a display title, a PageLayout
 * (List when omitted) and an isEditorFlow flag (false when omitted). The children property maps
 * some entries to the pages reachable from them, so the enum also works as a navigation graph, and
 * entries without a case get an empty list. That graph is not a tree: a page can sit under several
 * parents and some paths loop back, so code walking it must track visited pages. PageRoute stores
 * these entries together with an optional entity id.
 */
package com.calbevex.iplan.app

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes enum entries by their name by default, so renaming an entry
 * changes the serialized form of any stored PageId or PageRoute.
 */
@Serializable
enum class PageId(
    val title: String,
    val layout: PageLayout = PageLayout.List,
    val isEditorFlow: Boolean = false,
) {
    /**
     * Entries given only a title take the defaults, so Components uses PageLayout.List, keeps
     * isEditorFlow false and, having no case in children, gets an empty child list.
     */
    Components("组件展示"),
    ChinaHolidayDisplay("法定节假日显示设置", PageLayout.Form),

    TaskDetail("任务详情", PageLayout.Detail),
    /**
     * The flag is set only where isEditorFlow = true is passed; for example TaskEditor sets it,
     * while HabitEditor, also a Form page, keeps the default false.
     */
    TaskEditor("新建任务", PageLayout.Form, isEditorFlow = true),
    TaskRemark("任务备注", PageLayout.Form),
    VoiceInput("语音输入", PageLayout.Detail),
    CalendarDisplaySettings("日历显示设置", PageLayout.Form, isEditorFlow = true),

    TaskList("计划任务", PageLayout.Detail),
    ListEditor("任务列表编辑", PageLayout.Form, isEditorFlow = true),
    TaskSchedule("任务排程"),
    ScheduleFilter("排程筛选", PageLayout.Form, isEditorFlow = true),
    Quadrants("四象限"),
    QuadrantScope("查看范围", PageLayout.Form, isEditorFlow = true),
    CompletedTasks("已完成任务"),
    PlanEditor("计划编辑", PageLayout.Form, isEditorFlow = true),
    PlanListPicker("选择计划列表"),
    PlanSummary("计划完成总结", PageLayout.Detail),
    SharePreview("分享预览", PageLayout.Detail),

    HabitList("全部记录"),
    HabitEditor("记录配置", PageLayout.Form),
    HabitDetail("记录详情", PageLayout.Detail),
    HabitGoals("打卡目标"),
    GoalEditor("目标编辑", PageLayout.Form),
    CheckIn("打卡", PageLayout.Form, isEditorFlow = true),
    AllCheckIns("全部打卡"),
    MetricEditor("指标配置", PageLayout.Form, isEditorFlow = true),
    MetricRecordEditor("录入指标", PageLayout.Form, isEditorFlow = true),
    MetricRecords("指标明细", PageLayout.Statistics),

    NoteEditor("笔记", PageLayout.Editor),
    NoteCategories("笔记分类"),
    NoteCategoryEditor("编辑笔记分类", PageLayout.Form, isEditorFlow = true),
    NoteHistory("历史存档"),
    NoteVersion("查看存档", PageLayout.Detail),
    NoteStatistics("字数统计", PageLayout.Statistics),
    NoteFilter("选择统计笔记"),
    NoteImage("图片预览", PageLayout.Detail),
    AnniversaryDetail("纪念日详情", PageLayout.Detail),
    AnniversaryEditor("添加纪念日", PageLayout.Form, isEditorFlow = true),
    AnniversaryRemark("纪念日备注", PageLayout.Form),
    AnniversaryCategories("纪念日分类"),
    AnniversaryCategoryEditor("编辑纪念日分类", PageLayout.Form, isEditorFlow = true),
    FocusTimer("专注", PageLayout.Timer),
    FocusRecords("专注明细"),
    FocusStatistics("时长统计", PageLayout.Statistics),
    FocusEditor("补录 / 编辑记录", PageLayout.Form, isEditorFlow = true),
    FocusHabitPicker("选择关联记录"),
    FocusAppearance("专注外观", PageLayout.Form, isEditorFlow = true),
    ReviewDetail("复盘详情", PageLayout.Form),
    ReviewTemplates("问题模板"),
    ReviewTemplateEditor("编辑问题", PageLayout.Form, isEditorFlow = true),
    ReviewMood("今天的感受"),

    Settings("设置", PageLayout.Settings),
    HomeSettings("首页功能页"),
    Appearance("主题"),
    FontSettings("字体"),
    PaperSettings("纸张背景"),
    WeekStart("周起始日"),
    CompletedDate("已完成任务日期口径"),
    QuadrantNames("自定义优先级名称", PageLayout.Form),
    Notifications("通知设置"),
    NotificationRule("通知规则", PageLayout.Form),
    NotificationQueue("通知预览 / 队列"),
    NotificationAgenda("通知日程"),
    PlannerSelection("计划本"),
    PlannerEditor("编辑计划本", PageLayout.Form, isEditorFlow = true),
    Account("我的账号", PageLayout.Detail),
    Login("登录", PageLayout.Form),
    Verification("验证码", PageLayout.Form),
    Membership("会员", PageLayout.Detail),
    Benefits("权益介绍", PageLayout.Detail),
    Conflicts("同步冲突"),
    ConflictDetail("冲突详情", PageLayout.Detail),
    MissingResources("缺失资源"),
    ResourceDetail("资源详情", PageLayout.Detail),
    Backup("备份与导入导出"),
    Feedback("意见反馈", PageLayout.Form),

    Guide("使用指南", PageLayout.Guide),
    GuideWelcome("欢迎使用 iPlan", PageLayout.Guide),
    Philosophy("产品理念", PageLayout.Guide),
    WhatsNew("更新说明", PageLayout.Guide);

    /**
     * The when below builds a new list on each read, in the order of its listOf call; one page may
     * be returned by several parents, e.g. TaskEditor by both TaskDetail and TaskList.
     */
    val children: List<PageId>
        get() = when (this) {
            TaskDetail -> listOf(TaskEditor, TaskRemark)
            TaskEditor -> listOf(TaskRemark, VoiceInput)
            TaskList -> listOf(
                TaskEditor,
                PlanEditor,
                CompletedTasks,
                PlanSummary,
            )

            TaskSchedule -> listOf(ScheduleFilter, TaskDetail)
            Quadrants -> listOf(QuadrantScope, TaskDetail)
            CompletedTasks -> listOf(TaskDetail)
            PlanEditor -> listOf(PlanListPicker)
            // This closes a loop: TaskList lists PlanEditor, PlanEditor lists PlanListPicker and
            // PlanListPicker lists TaskList again, so a recursive walk from any of the three never
            // ends without a visited set.
            PlanListPicker -> listOf(TaskList)
            PlanSummary -> listOf(SharePreview)

            HabitDetail -> listOf(
                HabitEditor,
                HabitGoals,
                CheckIn,
                AllCheckIns,
                MetricEditor,
                MetricRecordEditor,
                MetricRecords,
                FocusTimer
            )

            HabitEditor -> listOf(HabitGoals)
            HabitGoals -> listOf(GoalEditor)
            AllCheckIns -> listOf(CheckIn)
            MetricRecords -> listOf(MetricRecordEditor, MetricEditor)

            NoteEditor -> listOf(NoteCategories, NoteHistory, NoteStatistics, NoteImage)
            NoteCategories -> listOf(NoteCategoryEditor)
            NoteHistory -> listOf(NoteVersion)
            NoteStatistics -> listOf(NoteFilter)
            // Another loop: NoteEditor leads to NoteStatistics, then to NoteFilter and back to
            // NoteEditor.
            NoteFilter -> listOf(NoteEditor)
            // AnniversaryDetail and AnniversaryEditor share one branch and both map to
            // AnniversaryRemark, which itself falls to the else case.
            AnniversaryDetail, AnniversaryEditor -> listOf(AnniversaryRemark)
            AnniversaryCategories -> listOf(AnniversaryCategoryEditor)

            FocusTimer -> listOf(FocusAppearance, FocusHabitPicker)
            FocusRecords -> listOf(FocusEditor)
            FocusStatistics -> listOf(FocusRecords)
            FocusEditor -> listOf(FocusHabitPicker)

            ReviewDetail -> listOf(ReviewMood, ReviewTemplates)
            ReviewTemplates -> listOf(ReviewTemplateEditor)

            // Settings lists Membership and Backup directly and also reaches them through Account,
            // and it lists Philosophy and WhatsNew directly as well as through Guide.
            Settings -> listOf(
                Account,
                Membership,
                HomeSettings,
                PaperSettings,
                FontSettings,
                WeekStart,
                ChinaHolidayDisplay,
                CompletedDate,
                QuadrantNames,
                Notifications,
                Backup,
                Feedback,
                Guide,
                Philosophy,
                WhatsNew,
            )

            // Appearance is not among Settings' children, yet its own children PaperSettings and
            // FontSettings are.
            Appearance -> listOf(PaperSettings, FontSettings)
            Notifications -> listOf(NotificationRule, NotificationQueue, NotificationAgenda)
            PlannerSelection -> listOf(PlannerEditor)
            Account -> listOf(Login, Membership, Conflicts, MissingResources, Backup)
            Login -> listOf(Verification)
            Membership -> listOf(Benefits)
            Conflicts -> listOf(ConflictDetail)
            MissingResources -> listOf(ResourceDetail)
            // Any entry not matched above, including leaf pages such as GuideWelcome, gets an
            // empty list from the else branch.
            Guide -> listOf(GuideWelcome, Philosophy, WhatsNew)
            else -> emptyList()
        }
}
