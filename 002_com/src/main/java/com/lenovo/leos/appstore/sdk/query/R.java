package com.lenovo.leos.appstore.sdk.query;

public final class R {

	public static final class layout {
		public static int activity_main = 0x7f030000;
		public static int lequerysdk_update_dialog = 0x7f030001;
	}
	public static final class id {
		public static int textView = 0x7f090000;
		public static int button = 0x7f090001;
		public static int logo = 0x7f090002;
		public static int close_button = 0x7f090003;
		public static int title1 = 0x7f090004;
		public static int title2 = 0x7f090005;
		public static int desc = 0x7f090006;
		public static int goto_lestore_button = 0x7f090007;
		public static int no_lestore_view = 0x7f090008;
		public static int goto_download_lestore_button = 0x7f090009;
		public static int action_settings = 0x7f09000a;
	}
	public static final class drawable {
		public static int ic_launcher = 0x7f020000;
		public static int lequerysdk_button = 0x7f020001;
		public static int lequerysdk_button_click = 0x7f020002;
		public static int lequerysdk_button_click_style = 0x7f020003;
		public static int lequerysdk_close_icon = 0x7f020004;
		public static int lequerysdk_logo = 0x7f020005;
		public static int notification_update = 0x7f020006;
	}
	public static final class dimen {
		public static int activity_horizontal_margin = 0x7f040000;
		public static int activity_vertical_margin = 0x7f040001;
	}
	public static final class color {
		public static int windows_background = 0x7f050000;
		public static int dialog_background = 0x7f050001;
		public static int dialog_button_text = 0x7f050002;
		public static int dialog_title = 0x7f050003;
		public static int dialog_content = 0x7f050004;
	}

	public static final class string {
		public static int title1 = 0x7f060000;
		public static int title2 = 0x7f060001;
		public static int upgrade_button = 0x7f060002;
		public static int download_lestore_button = 0x7f060004;
		public static int lestore_introduction = 0x7f060003;
		public static int not_found_lestore_toast = 0x7f060005;
	}
	public static final class style {
		public static int Dialog = 0x7f070000;
		public static int AppBaseTheme = 0x7f070001;
		public static int AppTheme = 0x7f070002;
		public static int NotificationTitle = 0x7f070004;
		public static int NotificationText = 0x7f070003;
	}
	public static final class attr {
	}
	public static final class menu {
		public static int main = 0x7f080000;
	}
}
