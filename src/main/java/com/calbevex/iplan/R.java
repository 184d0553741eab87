package com.calbevex.iplan;

public final class R {
    private R() {}

    public static final class color {
        
        public static int black = 0x7f020002;
        
        public static int purple_200 = 0x7f020007;
        
        public static int purple_500 = 0x7f020008;
        
        public static int purple_700 = 0x7f020009;
        
        public static int teal_200 = 0x7f02000a;
        
        public static int teal_700 = 0x7f02000b;
        
        public static int white = 0x7f02000e;

        private color() {}
    }

    public static final class dimen {
        
        public static int note_body_text_size = 0x7f030007;
        
        public static int note_cursor_height = 0x7f030008;
        
        public static int note_cursor_top_offset = 0x7f030009;

        private dimen() {}
    }

    public static final class drawable {
        
        public static int anniversary_card_blossom = 0x7f040000;
        
        public static int anniversary_card_confetti = 0x7f040001;
        
        public static int anniversary_card_constellation = 0x7f040002;
        
        public static int anniversary_card_lavender = 0x7f040003;
        
        public static int anniversary_card_meadow = 0x7f040004;
        
        public static int anniversary_card_notebook = 0x7f040005;
        
        public static int anniversary_card_ocean = 0x7f040006;
        
        public static int anniversary_card_sunrise = 0x7f040007;
        
        public static int highlighter_rect_112x24 = 0x7f040008;
        
        public static int highlighter_rect_14x24 = 0x7f040009;
        
        public static int highlighter_rect_226x24 = 0x7f04000a;
        
        public static int highlighter_rect_24x112 = 0x7f04000b;
        
        public static int highlighter_rect_24x14 = 0x7f04000c;
        
        public static int highlighter_rect_24x226 = 0x7f04000d;
        
        public static int highlighter_rect_24x28 = 0x7f04000e;
        
        public static int highlighter_rect_24x452 = 0x7f04000f;
        
        public static int highlighter_rect_24x56 = 0x7f040010;
        
        public static int highlighter_rect_28x24 = 0x7f040011;
        
        public static int highlighter_rect_452x24 = 0x7f040012;
        
        public static int highlighter_rect_56x24 = 0x7f040013;
        
        public static int highlighter_rect_904x24 = 0x7f040014;
        
        public static int ic_launcher_background = 0x7f04001b;
        
        public static int ic_launcher_foreground = 0x7f04001c;
        
        public static int icon_clock_backward = 0x7f04001d;
        
        public static int icon_clock_badge = 0x7f04001e;
        
        public static int icon_edit = 0x7f04001f;
        
        public static int icon_move = 0x7f040020;
        
        public static int icon_task_checkbox_brush = 0x7f040021;
        
        public static int icon_task_selection_check = 0x7f040022;
        
        public static int iplan_add = 0x7f040023;
        
        public static int iplan_adjust = 0x7f040024;
        
        public static int iplan_arrow = 0x7f040025;
        
        public static int iplan_back = 0x7f040026;
        
        public static int iplan_batch_calendar = 0x7f040027;
        
        public static int iplan_batch_flag = 0x7f040028;
        
        public static int iplan_batch_trash = 0x7f040029;
        
        public static int iplan_book = 0x7f04002a;
        
        public static int iplan_calendar = 0x7f04002b;
        
        public static int iplan_chart = 0x7f04002c;
        
        public static int iplan_check = 0x7f04002d;
        
        public static int iplan_clock = 0x7f04002e;
        
        public static int iplan_close = 0x7f04002f;
        
        public static int iplan_edit = 0x7f040030;
        
        public static int iplan_flag = 0x7f040031;
        
        public static int iplan_grid = 0x7f040032;
        
        public static int iplan_habit = 0x7f040033;
        
        public static int iplan_home_anni = 0x7f040034;
        
        public static int iplan_home_habit = 0x7f040035;
        
        public static int iplan_home_note = 0x7f040036;
        
        public static int iplan_home_pie_chart = 0x7f040037;
        
        public static int iplan_home_timeline = 0x7f040038;
        
        public static int iplan_inbox = 0x7f040039;
        
        public static int iplan_list = 0x7f04003a;
        
        public static int iplan_menu = 0x7f04003b;
        
        public static int iplan_more = 0x7f04003c;
        
        public static int iplan_note = 0x7f04003d;
        
        public static int iplan_palette = 0x7f04003e;
        
        public static int iplan_planner = 0x7f04003f;
        
        public static int iplan_play = 0x7f040040;
        
        public static int iplan_refresh = 0x7f040041;
        
        public static int iplan_review = 0x7f040042;
        
        public static int iplan_settings = 0x7f040043;
        
        public static int iplan_star = 0x7f04007d;
        
        public static int iplan_todo = 0x7f040044;
        
        public static int iplan_todo_inbox = 0x7f040045;
        
        public static int iplan_todo_month = 0x7f040046;
        
        public static int iplan_todo_plan_list = 0x7f040047;
        
        public static int iplan_todo_week = 0x7f040048;
        
        public static int iplan_trash = 0x7f040049;
        
        public static int iplan_user = 0x7f04004a;
        
        public static int iplan_week_checked = 0x7f04004b;
        
        public static int iplan_week_unchecked = 0x7f04004c;
        
        public static int membership_paywall_heading = 0x7f04004d;
        
        public static int note_3color_ring = 0x7f04004e;
        
        public static int note_bold = 0x7f04004f;
        
        public static int note_image_add = 0x7f040050;
        
        public static int note_keyboard_down = 0x7f040051;
        
        public static int note_keyboard_up = 0x7f040052;
        
        public static int note_para_spacing = 0x7f040053;
        
        public static int note_resize = 0x7f040054;
        
        public static int note_text_cursor = 0x7f040055;
        
        public static int phased_launch_icon = 0x7f040063;
        
        public static int pro_feature_custom_notifications = 0x7f040064;
        
        public static int pro_feature_habit_checkin_backfill = 0x7f040065;
        
        public static int pro_feature_more_planners = 0x7f040066;
        
        public static int pro_feature_note_backup = 0x7f040067;
        
        public static int pro_feature_personalized_priorities = 0x7f040068;
        
        public static int pro_feature_sync = 0x7f040069;
        
        public static int pro_feature_todo_pages = 0x7f04006a;
        
        public static int pro_feature_unlimited_backfill = 0x7f04006b;
        
        public static int task_item_check = 0x7f04006c;
        
        public static int tutorial_calendar_drag_to_create_cover = 0x7f04006d;
        
        public static int tutorial_calendar_longpress_plan_cover = 0x7f04006e;
        
        public static int tutorial_calendar_plan_color_cover = 0x7f04006f;
        
        public static int tutorial_calendar_tap_empty_cover = 0x7f040070;
        
        public static int tutorial_calendar_wheel_adjust_plan_cover = 0x7f040071;
        
        public static int tutorial_calendar_zoom_cover = 0x7f040072;
        
        public static int tutorial_complete_task_cover = 0x7f040073;
        
        public static int tutorial_custom_homepage_cover = 0x7f040074;
        
        public static int tutorial_delete_task_cover = 0x7f040075;
        
        public static int tutorial_example_use_plan_cover = 0x7f040076;
        
        public static int tutorial_planner_active_cover = 0x7f040077;
        
        public static int tutorial_taskdetail_priority_cover = 0x7f040078;
        
        public static int tutorial_taskdetail_schedule_cover = 0x7f040079;
        
        public static int tutorial_tasklist_order_cover = 0x7f04007a;
        
        public static int tutorial_tasklist_selection_cover = 0x7f04007b;
        
        public static int tutorial_weekview_drag_cover = 0x7f04007c;

        private drawable() {}
    }

    public static final class mipmap {
        
        public static int ic_launcher = 0x7f080000;
        
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class plurals {
        
        public static int anniversary_category_count_format = 0x7f090000;
        
        public static int anniversary_elapsed_days_format = 0x7f090001;
        
        public static int anniversary_next_year_status_format = 0x7f090002;
        
        public static int anniversary_remaining_days_format = 0x7f090003;
        
        public static int anniversary_remaining_workdays_format = 0x7f090004;
        
        public static int paywall_duration_days = 0x7f090005;
        
        public static int paywall_duration_minutes = 0x7f090006;
        
        public static int settings_membership_days_left = 0x7f090007;
        
        public static int settings_membership_hours_left = 0x7f090008;
        
        public static int settings_membership_minutes_left = 0x7f090009;

        private plurals() {}
    }

    public static final class raw {
        
        public static int tutorial_calendar_drag_to_create = 0x7f0a0000;
        
        public static int tutorial_calendar_longpress_plan = 0x7f0a0001;
        
        public static int tutorial_calendar_plan_color = 0x7f0a0002;
        
        public static int tutorial_calendar_tap_empty = 0x7f0a0003;
        
        public static int tutorial_calendar_wheel_adjust_plan = 0x7f0a0004;
        
        public static int tutorial_calendar_zoom = 0x7f0a0005;
        
        public static int tutorial_complete_task = 0x7f0a0006;
        
        public static int tutorial_custom_homepage = 0x7f0a0007;
        
        public static int tutorial_delete_task = 0x7f0a0008;
        
        public static int tutorial_example_use_plan = 0x7f0a0009;
        
        public static int tutorial_planner_active = 0x7f0a000a;
        
        public static int tutorial_taskdetail_priority = 0x7f0a000b;
        
        public static int tutorial_taskdetail_schedule = 0x7f0a000c;
        
        public static int tutorial_tasklist_order = 0x7f0a000d;
        
        public static int tutorial_tasklist_selection = 0x7f0a000e;
        
        public static int tutorial_weekview_drag = 0x7f0a000f;

        private raw() {}
    }

    public static final class string {
        
        public static int android_update_available = 0x7f0b0003;
        
        public static int android_update_download = 0x7f0b0004;
        
        public static int android_update_download_background = 0x7f0b0005;
        
        public static int android_update_download_failed = 0x7f0b0006;
        
        public static int android_update_downloading = 0x7f0b0007;
        
        public static int android_update_install = 0x7f0b0008;
        
        public static int android_update_install_failed = 0x7f0b0009;
        
        public static int android_update_install_permission = 0x7f0b000a;
        
        public static int android_update_install_ready = 0x7f0b000b;
        
        public static int android_update_invalid = 0x7f0b000c;
        
        public static int android_update_later = 0x7f0b000d;
        
        public static int android_update_retry = 0x7f0b000e;
        
        public static int android_update_title = 0x7f0b01e8;
        
        public static int android_update_verifying = 0x7f0b000f;
        
        public static int android_update_version = 0x7f0b0010;
        
        public static int anniversary_add = 0x7f0b0014;
        
        public static int anniversary_add_category = 0x7f0b0015;
        
        public static int anniversary_all_categories = 0x7f0b0016;
        
        public static int anniversary_cancel = 0x7f0b0017;
        
        public static int anniversary_card_preview_title = 0x7f0b0018;
        
        public static int anniversary_card_theme = 0x7f0b0019;
        
        public static int anniversary_card_theme_blossom = 0x7f0b001a;
        
        public static int anniversary_card_theme_confetti = 0x7f0b001b;
        
        public static int anniversary_card_theme_constellation = 0x7f0b001c;
        
        public static int anniversary_card_theme_graffiti = 0x7f0b001d;
        
        public static int anniversary_card_theme_lavender = 0x7f0b001e;
        
        public static int anniversary_card_theme_meadow = 0x7f0b001f;
        
        public static int anniversary_card_theme_ocean = 0x7f0b0020;
        
        public static int anniversary_card_theme_sunrise = 0x7f0b0021;
        
        public static int anniversary_categories_empty = 0x7f0b0022;
        
        public static int anniversary_category = 0x7f0b0023;
        
        public static int anniversary_category_name_duplicated = 0x7f0b0024;
        
        public static int anniversary_category_name_placeholder = 0x7f0b0025;
        
        public static int anniversary_category_name_required = 0x7f0b0026;
        
        public static int anniversary_change_color = 0x7f0b0027;
        
        public static int anniversary_confirm = 0x7f0b0028;
        
        public static int anniversary_countdown_calendar_days = 0x7f0b0029;
        
        public static int anniversary_countdown_calendar_days_description = 0x7f0b002a;
        
        public static int anniversary_countdown_mode = 0x7f0b002b;
        
        public static int anniversary_countdown_weekdays = 0x7f0b002c;
        
        public static int anniversary_countdown_weekdays_description = 0x7f0b002d;
        
        public static int anniversary_date_time = 0x7f0b002e;
        
        public static int anniversary_day_empty = 0x7f0b002f;
        
        public static int anniversary_day_title = 0x7f0b0030;
        
        public static int anniversary_delete = 0x7f0b0031;
        
        public static int anniversary_delete_category = 0x7f0b01e9;
        
        public static int anniversary_delete_category_message = 0x7f0b0032;
        
        public static int anniversary_delete_category_title = 0x7f0b0033;
        
        public static int anniversary_delete_title = 0x7f0b0034;
        
        public static int anniversary_detail = 0x7f0b0035;
        
        public static int anniversary_edit_category = 0x7f0b0036;
        
        public static int anniversary_empty_message = 0x7f0b0037;
        
        public static int anniversary_exact_time = 0x7f0b0038;
        
        public static int anniversary_hour = 0x7f0b0039;
        
        public static int anniversary_manage_categories = 0x7f0b003a;
        
        public static int anniversary_minute = 0x7f0b003b;
        
        public static int anniversary_missing = 0x7f0b003c;
        
        public static int anniversary_name_placeholder = 0x7f0b003d;
        
        public static int anniversary_name_required = 0x7f0b003e;
        
        public static int anniversary_next_section = 0x7f0b003f;
        
        public static int anniversary_no_note = 0x7f0b0040;
        
        public static int anniversary_note = 0x7f0b0041;
        
        public static int anniversary_recurrence = 0x7f0b0042;
        
        public static int anniversary_recurrence_none = 0x7f0b0043;
        
        public static int anniversary_recurrence_yearly = 0x7f0b0044;
        
        public static int anniversary_save = 0x7f0b0045;
        
        public static int anniversary_second = 0x7f0b0046;
        
        public static int anniversary_select_category = 0x7f0b0047;
        
        public static int anniversary_time_zone = 0x7f0b0048;
        
        public static int anniversary_title = 0x7f0b0049;
        
        public static int anniversary_title_field = 0x7f0b004a;
        
        public static int anniversary_today = 0x7f0b004b;
        
        public static int anniversary_uncategorized = 0x7f0b004c;
        
        public static int anniversary_upcoming = 0x7f0b01ea;
        
        public static int anniversary_year_count_format = 0x7f0b004d;
        
        public static int app_color_picker_arbitrary = 0x7f0b004e;
        
        public static int app_color_picker_hue = 0x7f0b004f;
        
        public static int app_color_picker_lightness = 0x7f0b0050;
        
        public static int app_color_picker_oklch = 0x7f0b0051;
        
        public static int app_color_picker_oklch_description = 0x7f0b0052;
        
        public static int app_color_picker_preset = 0x7f0b0053;
        
        public static int app_name = 0x7f0b0054;
        
        public static int cd_close_paywall = 0x7f0b01eb;
        
        public static int common_cancel = 0x7f0b01ec;
        
        public static int common_ok = 0x7f0b01ed;
        
        public static int confirm_restore_note = 0x7f0b01ee;
        
        public static int default_planner_name = 0x7f0b005f;
        
        public static int discard = 0x7f0b01ef;
        
        public static int drawer_cloud_sync = 0x7f0b0061;
        
        public static int drawer_resource_checking = 0x7f0b0062;
        
        public static int drawer_resource_done = 0x7f0b0063;
        
        public static int drawer_resource_pending = 0x7f0b0064;
        
        public static int drawer_resource_progress = 0x7f0b0065;
        
        public static int drawer_resource_service = 0x7f0b0066;
        
        public static int drawer_resource_sync = 0x7f0b0067;
        
        public static int drawer_resource_upload_progress = 0x7f0b0068;
        
        public static int drawer_service_running = 0x7f0b0069;
        
        public static int drawer_service_stopped = 0x7f0b006a;
        
        public static int drawer_sync_at = 0x7f0b006b;
        
        public static int drawer_sync_conflicts = 0x7f0b006c;
        
        public static int drawer_sync_date = 0x7f0b006d;
        
        public static int drawer_sync_failed = 0x7f0b006e;
        
        public static int drawer_sync_minutes = 0x7f0b006f;
        
        public static int drawer_sync_never = 0x7f0b0070;
        
        public static int drawer_sync_offline = 0x7f0b0071;
        
        public static int drawer_sync_pending = 0x7f0b0072;
        
        public static int drawer_sync_running = 0x7f0b0073;
        
        public static int drawer_sync_seconds = 0x7f0b0074;
        
        public static int drawer_sync_yesterday = 0x7f0b0075;
        
        public static int feedback_clear_contact = 0x7f0b0077;
        
        public static int feedback_contact_placeholder = 0x7f0b0078;
        
        public static int feedback_contact_title = 0x7f0b0079;
        
        public static int feedback_content_placeholder = 0x7f0b007a;
        
        public static int feedback_content_title = 0x7f0b007b;
        
        public static int feedback_discard = 0x7f0b007c;
        
        public static int feedback_discard_message = 0x7f0b007d;
        
        public static int feedback_discard_title = 0x7f0b007e;
        
        public static int feedback_exit_confirm = 0x7f0b01f0;
        
        public static int feedback_exit_message = 0x7f0b01f1;
        
        public static int feedback_exit_title = 0x7f0b01f2;
        
        public static int feedback_send = 0x7f0b007f;
        
        public static int feedback_send_failed = 0x7f0b0080;
        
        public static int feedback_sending = 0x7f0b0081;
        
        public static int feedback_sent = 0x7f0b0082;
        
        public static int habit_card_timer_start = 0x7f0b0083;
        
        public static int habit_card_timer_stop = 0x7f0b0084;
        
        public static int habit_checkin_action = 0x7f0b0085;
        
        public static int habit_checkin_delete_confirm_message = 0x7f0b0086;
        
        public static int habit_checkin_delete_confirm_title = 0x7f0b0087;
        
        public static int habit_checkin_empty_message = 0x7f0b0088;
        
        public static int habit_checkin_records_title = 0x7f0b0089;
        
        public static int habit_checkin_success_title = 0x7f0b008a;
        
        public static int habit_checkin_today = 0x7f0b008b;
        
        public static int habit_checkin_view_all_records = 0x7f0b008c;
        
        public static int habit_checkin_yesterday = 0x7f0b008d;
        
        public static int habit_config_action_cancel = 0x7f0b008e;
        
        public static int habit_config_action_create = 0x7f0b008f;
        
        public static int habit_config_action_delete = 0x7f0b0090;
        
        public static int habit_config_action_save = 0x7f0b0091;
        
        public static int habit_config_color = 0x7f0b0092;
        
        public static int habit_config_create_title = 0x7f0b0093;
        
        public static int habit_config_name = 0x7f0b0094;
        
        public static int habit_config_name_placeholder = 0x7f0b0095;
        
        public static int habit_config_ok = 0x7f0b0096;
        
        public static int habit_config_title = 0x7f0b0097;
        
        public static int habit_custom_metric_function = 0x7f0b0098;
        
        public static int habit_delete_confirm_message = 0x7f0b0099;
        
        public static int habit_delete_confirm_title = 0x7f0b009a;
        
        public static int habit_detail_checkin_title = 0x7f0b009b;
        
        public static int habit_detail_edit_action = 0x7f0b009c;
        
        public static int habit_detail_focus_title = 0x7f0b009d;
        
        public static int habit_detail_future_checkin_unavailable = 0x7f0b009e;
        
        public static int habit_detail_metric_tab_title = 0x7f0b009f;
        
        public static int habit_detail_next_month = 0x7f0b00a0;
        
        public static int habit_detail_previous_month = 0x7f0b00a1;
        
        public static int habit_detail_range_all = 0x7f0b00a2;
        
        public static int habit_detail_range_recent_1_year = 0x7f0b00a3;
        
        public static int habit_detail_range_recent_30_days = 0x7f0b00a4;
        
        public static int habit_detail_range_recent_6_months = 0x7f0b00a5;
        
        public static int habit_detail_range_recent_90_days = 0x7f0b00a6;
        
        public static int habit_detail_title = 0x7f0b00a7;
        
        public static int habit_empty_message = 0x7f0b00a8;
        
        public static int habit_focus_function = 0x7f0b00a9;
        
        public static int habit_goal_add = 0x7f0b00aa;
        
        public static int habit_goal_card_compact_month_done = 0x7f0b00ab;
        
        public static int habit_goal_card_compact_no_participation = 0x7f0b00ac;
        
        public static int habit_goal_card_compact_overall = 0x7f0b00ad;
        
        public static int habit_goal_card_compact_range_total = 0x7f0b00ae;
        
        public static int habit_goal_card_compact_selected_daily = 0x7f0b00af;
        
        public static int habit_goal_card_compact_selected_rule = 0x7f0b00b0;
        
        public static int habit_goal_card_compact_today_done = 0x7f0b00b1;
        
        public static int habit_goal_card_compact_today_excluded = 0x7f0b00b2;
        
        public static int habit_goal_card_compact_week_done = 0x7f0b00b3;
        
        public static int habit_goal_card_compact_weekday_range = 0x7f0b00b4;
        
        public static int habit_goal_card_completed = 0x7f0b00b5;
        
        public static int habit_goal_card_daily = 0x7f0b00b6;
        
        public static int habit_goal_card_ended = 0x7f0b00b7;
        
        public static int habit_goal_card_long_term = 0x7f0b00b8;
        
        public static int habit_goal_card_month = 0x7f0b00b9;
        
        public static int habit_goal_card_monthly = 0x7f0b00ba;
        
        public static int habit_goal_card_starts = 0x7f0b00bb;
        
        public static int habit_goal_card_today = 0x7f0b00bc;
        
        public static int habit_goal_card_unavailable = 0x7f0b00bd;
        
        public static int habit_goal_card_week = 0x7f0b00be;
        
        public static int habit_goal_card_weekly = 0x7f0b00bf;
        
        public static int habit_goal_title = 0x7f0b00c0;
        
        public static int habit_metric_add = 0x7f0b00c1;
        
        public static int habit_metric_chart_average_format = 0x7f0b00c2;
        
        public static int habit_metric_chart_date_range_format = 0x7f0b00c3;
        
        public static int habit_metric_chart_no_data = 0x7f0b00c4;
        
        public static int habit_metric_chart_range_format = 0x7f0b00c5;
        
        public static int habit_metric_delete_confirm_message = 0x7f0b00c6;
        
        public static int habit_metric_delete_confirm_title = 0x7f0b00c7;
        
        public static int habit_metric_edit = 0x7f0b00c8;
        
        public static int habit_metric_edit_title = 0x7f0b01f3;
        
        public static int habit_metric_name = 0x7f0b00c9;
        
        public static int habit_metric_record_add_data = 0x7f0b00ca;
        
        public static int habit_metric_record_clock_time = 0x7f0b00cb;
        
        public static int habit_metric_record_delete_confirm_message = 0x7f0b00cc;
        
        public static int habit_metric_record_delete_confirm_title = 0x7f0b00cd;
        
        public static int habit_metric_record_edit = 0x7f0b00ce;
        
        public static int habit_metric_record_empty_message = 0x7f0b00cf;
        
        public static int habit_metric_record_future_time = 0x7f0b00d0;
        
        public static int habit_metric_record_time = 0x7f0b00d1;
        
        public static int habit_metric_unit = 0x7f0b00d2;
        
        public static int habit_metric_value = 0x7f0b00d3;
        
        public static int habit_name_placeholder = 0x7f0b00d4;
        
        public static int habit_no_enabled_function_message = 0x7f0b00d5;
        
        public static int habit_rename_subtitle = 0x7f0b00d6;
        
        public static int habit_rename_title = 0x7f0b00d7;
        
        public static int highlighter_color_blue_sea = 0x7f0b00d8;
        
        public static int highlighter_color_blue_sky = 0x7f0b00d9;
        
        public static int highlighter_color_cyan = 0x7f0b00da;
        
        public static int highlighter_color_gray = 0x7f0b00db;
        
        public static int highlighter_color_green_cold = 0x7f0b00dc;
        
        public static int highlighter_color_green_warm = 0x7f0b00dd;
        
        public static int highlighter_color_orange_normal = 0x7f0b00de;
        
        public static int highlighter_color_orange_vibrant = 0x7f0b00df;
        
        public static int highlighter_color_pink = 0x7f0b00e0;
        
        public static int highlighter_color_pink_light = 0x7f0b00e1;
        
        public static int highlighter_color_purple = 0x7f0b00e2;
        
        public static int highlighter_color_red = 0x7f0b00e3;
        
        public static int highlighter_color_red_light = 0x7f0b00e4;
        
        public static int highlighter_color_yellow = 0x7f0b00e5;
        
        public static int main_tab_notes_title = 0x7f0b012b;
        
        public static int membership_benefits_title = 0x7f0b01f4;
        
        public static int membership_order_close = 0x7f0b01f5;
        
        public static int membership_order_refresh = 0x7f0b01f6;
        
        public static int membership_sync_required = 0x7f0b012c;
        
        public static int name_already_exists = 0x7f0b012d;
        
        public static int name_can_not_be_empty = 0x7f0b012e;
        
        public static int nice_color_blue_canglan = 0x7f0b0130;
        
        public static int nice_color_blue_lake = 0x7f0b0131;
        
        public static int nice_color_blue_weilan = 0x7f0b0132;
        
        public static int nice_color_green_congque = 0x7f0b0133;
        
        public static int nice_color_green_cuilv = 0x7f0b0134;
        
        public static int nice_color_green_xianlv = 0x7f0b0135;
        
        public static int nice_color_purple_jiegeng = 0x7f0b0136;
        
        public static int nice_color_purple_wumei = 0x7f0b0137;
        
        public static int nice_color_red_guihong = 0x7f0b0138;
        
        public static int nice_color_red_taohong = 0x7f0b0139;
        
        public static int nice_color_red_yanzhihong = 0x7f0b013a;
        
        public static int nice_color_yellow_ningmeng = 0x7f0b013b;
        
        public static int nice_color_yellow_xiangjiao = 0x7f0b013c;
        
        public static int nice_color_yellow_xingren = 0x7f0b013d;
        
        public static int note_bold = 0x7f0b013f;
        
        public static int note_cancel = 0x7f0b0140;
        
        public static int note_category_empty = 0x7f0b0141;
        
        public static int note_color = 0x7f0b0142;
        
        public static int note_count_label = 0x7f0b0143;
        
        public static int note_create_category = 0x7f0b0144;
        
        public static int note_creation_time_action = 0x7f0b0145;
        
        public static int note_creation_time_title = 0x7f0b0146;
        
        public static int note_delete = 0x7f0b0147;
        
        public static int note_delete_message = 0x7f0b0148;
        
        public static int note_delete_title = 0x7f0b0149;
        
        public static int note_discard_changes = 0x7f0b01f7;
        
        public static int note_display_style = 0x7f0b014a;
        
        public static int note_display_style_grid = 0x7f0b014b;
        
        public static int note_display_style_list = 0x7f0b014c;
        
        public static int note_edit_title = 0x7f0b014d;
        
        public static int note_editor_hint = 0x7f0b014e;
        
        public static int note_filter_all = 0x7f0b014f;
        
        public static int note_history_blank = 0x7f0b0150;
        
        public static int note_history_count = 0x7f0b0151;
        
        public static int note_history_delta = 0x7f0b0152;
        
        public static int note_history_empty = 0x7f0b0153;
        
        public static int note_history_menu = 0x7f0b0154;
        
        public static int note_history_no_delta = 0x7f0b0155;
        
        public static int note_history_title = 0x7f0b0156;
        
        public static int note_image_failed = 0x7f0b0157;
        
        public static int note_image_import_failed = 0x7f0b0158;
        
        public static int note_image_import_unavailable = 0x7f0b01f8;
        
        public static int note_image_insert = 0x7f0b0159;
        
        public static int note_image_size = 0x7f0b015a;
        
        public static int note_image_waiting = 0x7f0b015b;
        
        public static int note_keyboard_hide = 0x7f0b015c;
        
        public static int note_keyboard_show = 0x7f0b015d;
        
        public static int note_leave_without_saving = 0x7f0b015e;
        
        public static int note_line_spacing = 0x7f0b015f;
        
        public static int note_list_created_time_format = 0x7f0b0160;
        
        public static int note_list_empty_message = 0x7f0b0161;
        
        public static int note_list_modified_time_format = 0x7f0b0162;
        
        public static int note_list_order_by_created_time = 0x7f0b0163;
        
        public static int note_list_order_by_modified_time = 0x7f0b0164;
        
        public static int note_list_sort_title = 0x7f0b0165;
        
        public static int note_list_summary_format = 0x7f0b0166;
        
        public static int note_missing = 0x7f0b0167;
        
        public static int note_more = 0x7f0b0168;
        
        public static int note_move_category = 0x7f0b0169;
        
        public static int note_paper = 0x7f0b016a;
        
        public static int note_paper_option = 0x7f0b016b;
        
        public static int note_paragraph_spacing = 0x7f0b016c;
        
        public static int note_resize_image = 0x7f0b016d;
        
        public static int note_restore = 0x7f0b016e;
        
        public static int note_retry = 0x7f0b016f;
        
        public static int note_save_failed = 0x7f0b0170;
        
        public static int note_title_confirm = 0x7f0b0171;
        
        public static int note_title_placeholder = 0x7f0b0172;
        
        public static int note_uncategorized = 0x7f0b0173;
        
        public static int note_unsupported = 0x7f0b0174;
        
        public static int note_untitled = 0x7f0b0175;
        
        public static int paywall_catalog_failed = 0x7f0b0176;
        
        public static int paywall_close = 0x7f0b0177;
        
        public static int paywall_duration_lifetime = 0x7f0b0178;
        
        public static int paywall_empty = 0x7f0b0179;
        
        public static int paywall_feature_check_in = 0x7f0b017a;
        
        public static int paywall_feature_customize = 0x7f0b017b;
        
        public static int paywall_feature_notes = 0x7f0b017c;
        
        public static int paywall_feature_notifications = 0x7f0b017d;
        
        public static int paywall_feature_sync = 0x7f0b017e;
        
        public static int paywall_headline = 0x7f0b017f;
        
        public static int paywall_lifetime_active = 0x7f0b0180;
        
        public static int paywall_loading = 0x7f0b0181;
        
        public static int paywall_monthly_equivalent = 0x7f0b0182;
        
        public static int paywall_order_checking = 0x7f0b0183;
        
        public static int paywall_order_closed = 0x7f0b0184;
        
        public static int paywall_order_expired = 0x7f0b0185;
        
        public static int paywall_order_membership_expired = 0x7f0b0186;
        
        public static int paywall_order_missing = 0x7f0b0187;
        
        public static int paywall_order_pending = 0x7f0b0188;
        
        public static int paywall_order_query_failed = 0x7f0b0189;
        
        public static int paywall_order_title = 0x7f0b018a;
        
        public static int paywall_payment_cancelled = 0x7f0b018b;
        
        public static int paywall_payment_failed = 0x7f0b018c;
        
        public static int paywall_payment_in_progress = 0x7f0b018d;
        
        public static int paywall_payment_rejected = 0x7f0b018e;
        
        public static int paywall_payment_success = 0x7f0b018f;
        
        public static int paywall_privacy = 0x7f0b0190;
        
        public static int paywall_purchase = 0x7f0b0191;
        
        public static int paywall_quote_changed = 0x7f0b0192;
        
        public static int paywall_refresh = 0x7f0b0193;
        
        public static int paywall_reload_catalog = 0x7f0b0194;
        
        public static int paywall_retry = 0x7f0b01f9;
        
        public static int paywall_review_lifetime = 0x7f0b0195;
        
        public static int paywall_review_tasks = 0x7f0b0196;
        
        public static int paywall_review_teaching = 0x7f0b0197;
        
        public static int paywall_subtitle = 0x7f0b0198;
        
        public static int paywall_terms = 0x7f0b0199;
        
        public static int paywall_view_order = 0x7f0b019a;
        
        public static int pro_benefit_more_planners_message = 0x7f0b019b;
        
        public static int pro_benefit_more_planners_title = 0x7f0b019c;
        
        public static int pro_benefit_unlock_action = 0x7f0b019d;
        
        public static int retry = 0x7f0b01fa;
        
        public static int settings_feedback = 0x7f0b01a1;
        
        public static int settings_membership_free = 0x7f0b01a2;
        
        public static int settings_membership_lifetime = 0x7f0b01a3;
        
        public static int settings_membership_pro = 0x7f0b01a4;
        
        public static int settings_membership_under_minute = 0x7f0b01a5;
        
        public static int settings_reset_video_tutorial_progress = 0x7f0b01a6;
        
        public static int tag_calendar = 0x7f0b01ae;
        
        public static int tag_custom = 0x7f0b01af;
        
        public static int tag_order = 0x7f0b01b0;
        
        public static int tag_plan = 0x7f0b01b1;
        
        public static int tag_planner = 0x7f0b01b2;
        
        public static int tag_priority = 0x7f0b01b3;
        
        public static int tag_schedule_task = 0x7f0b01b4;
        
        public static int tag_task = 0x7f0b01b5;
        
        public static int tag_weekview = 0x7f0b01b6;
        
        public static int timeline_start_timer_title = 0x7f0b01b8;
        
        public static int todo_sync_other_account = 0x7f0b01b9;
        
        public static int todo_sync_rejected = 0x7f0b01ba;
        
        public static int todo_sync_upgrade = 0x7f0b01bb;
        
        public static int video_guide_all = 0x7f0b01be;
        
        public static int video_guide_calendar_drag_to_create_detail = 0x7f0b01bf;
        
        public static int video_guide_calendar_drag_to_create_title = 0x7f0b01c0;
        
        public static int video_guide_calendar_longpress_plan_detail = 0x7f0b01c1;
        
        public static int video_guide_calendar_longpress_plan_title = 0x7f0b01c2;
        
        public static int video_guide_calendar_plan_color_detail = 0x7f0b01c3;
        
        public static int video_guide_calendar_plan_color_title = 0x7f0b01c4;
        
        public static int video_guide_calendar_tap_empty_detail = 0x7f0b01c5;
        
        public static int video_guide_calendar_tap_empty_title = 0x7f0b01c6;
        
        public static int video_guide_calendar_wheel_adjust_plan_detail = 0x7f0b01c7;
        
        public static int video_guide_calendar_wheel_adjust_plan_title = 0x7f0b01c8;
        
        public static int video_guide_calendar_zoom_detail = 0x7f0b01c9;
        
        public static int video_guide_calendar_zoom_title = 0x7f0b01ca;
        
        public static int video_guide_close = 0x7f0b01cb;
        
        public static int video_guide_complete_detail = 0x7f0b01cc;
        
        public static int video_guide_complete_title = 0x7f0b01cd;
        
        public static int video_guide_counts = 0x7f0b01ce;
        
        public static int video_guide_custom_homepage_detail = 0x7f0b01cf;
        
        public static int video_guide_custom_homepage_title = 0x7f0b01d0;
        
        public static int video_guide_delete_detail = 0x7f0b01d1;
        
        public static int video_guide_delete_title = 0x7f0b01d2;
        
        public static int video_guide_example_use_plan_detail = 0x7f0b01d3;
        
        public static int video_guide_example_use_plan_title = 0x7f0b01d4;
        
        public static int video_guide_next = 0x7f0b01d5;
        
        public static int video_guide_ok = 0x7f0b01d6;
        
        public static int video_guide_planner_active_detail = 0x7f0b01d7;
        
        public static int video_guide_planner_active_title = 0x7f0b01d8;
        
        public static int video_guide_playback_failed = 0x7f0b01d9;
        
        public static int video_guide_taskdetail_priority_detail = 0x7f0b01da;
        
        public static int video_guide_taskdetail_priority_title = 0x7f0b01db;
        
        public static int video_guide_taskdetail_schedule_detail = 0x7f0b01dc;
        
        public static int video_guide_taskdetail_schedule_title = 0x7f0b01dd;
        
        public static int video_guide_tasklist_order_detail = 0x7f0b01de;
        
        public static int video_guide_tasklist_order_title = 0x7f0b01df;
        
        public static int video_guide_tasklist_selection_detail = 0x7f0b01e0;
        
        public static int video_guide_tasklist_selection_title = 0x7f0b01e1;
        
        public static int video_guide_title = 0x7f0b01e2;
        
        public static int video_guide_unwatched = 0x7f0b01e3;
        
        public static int video_guide_updated = 0x7f0b01e4;
        
        public static int video_guide_watched = 0x7f0b01e5;
        
        public static int video_guide_weekview_drag_detail = 0x7f0b01e6;
        
        public static int video_guide_weekview_drag_title = 0x7f0b01e7;

        private string() {}
    }

    public static final class style {
        
        public static int NoteEditorInputStyle = 0x7f0c0004;
        
        public static int NoteEditorInputTheme = 0x7f0c0005;
        
        public static int Theme_IPlan = 0x7f0c000b;

        private style() {}
    }

    public static final class xml {
        
        public static int backup_rules = 0x7f0e0000;
        
        public static int data_extraction_rules = 0x7f0e0001;

        private xml() {}
    }
}
