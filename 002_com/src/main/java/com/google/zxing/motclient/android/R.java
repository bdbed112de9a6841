package com.google.zxing.motclient.android;

public final class R {
	public static final class id {
		public static final int action_top_divider = 0x7f0b00e2;
		public static final int auto_focus = 0x7f0b0000;
		public static final int decode = 0x7f0b0001;
		public static final int decode_failed = 0x7f0b0002;
		public static final int decode_succeeded = 0x7f0b0003;
		public static final int launch_product_query = 0x7f0b0004;
		public static final int menu_item_help = 0x7f0b0130;
		public static final int menu_item_settings = 0x7f0b0135;
		public static final int preview_view = 0x7f0b0088;
		public static final int quit = 0x7f0b0005;
		public static final int restart_preview = 0x7f0b0006;
		public static final int return_scan_result = 0x7f0b0007;
		public static final int scan_view = 0x7f0b00e1;
		public static final int search_book_contents_failed = 0x7f0b0008;
		public static final int search_book_contents_succeeded = 0x7f0b0009;
		public static final int status_view = 0x7f0b0098;
		public static final int toolbar = 0x7f0b000c;
		public static final int viewfinder_view = 0x7f0b00e0;
	}
	public static final class color {
		public static final int moto_custom_color = 0x7f090010;
		public static final int moto_viewfinder_mask = 0x7f090011;
		public static final int result_image_border = 0x7f090016;
		public static final int result_points = 0x7f090018;
		public static final int result_view = 0x7f09001a;
		public static final int contents_text = 0x7f090003;
		public static final int encode_view = 0x7f090004;
		public static final int help_button_view = 0x7f090009;
		public static final int help_view = 0x7f09000a;
		public static final int migrate_action_color = 0x7f09000e;
		public static final int migrate_status_color = 0x7f09000f;
		public static final int possible_result_points = 0x7f090014;
		public static final int result_minor_text = 0x7f090017;
		public static final int result_text = 0x7f090019;
		public static final int sbc_header_text = 0x7f09001b;
		public static final int sbc_header_view = 0x7f09001c;
		public static final int sbc_layout_view = 0x7f09001d;
		public static final int sbc_list_item = 0x7f09001e;
		public static final int sbc_page_number_text = 0x7f09001f;
		public static final int sbc_snippet_text = 0x7f090020;
		public static final int share_text = 0x7f090021;
		public static final int status_text = 0x7f090023;
		public static final int status_view = 0x7f090024;
		public static final int top_divider_color = 0x7f090027;
		public static final int transparent = 0x7f090028;
		public static final int viewfinder_frame = 0x7f090029;
		public static final int viewfinder_laser = 0x7f09002a;
		public static final int viewfinder_mask = 0x7f09002b;
	}
	public static final class string {
		public static final int heading_scan_restore = 0x7f0e00aa;
		public static final int help = 0x7f0e00ab;
		public static final int msg_camera_framework_bug = 0x7f0e00df;
		public static final int msg_default_status = 0x7f0e00e3;
		public static final int msg_scan_qr = 0x7f0e00f4;
		public static final int progress_dialog_message = 0x7f0e012f;
		public static final int settings = 0x7f0e016a;
		public static final int settings_l = 0x7f0e016b;

	}
	public static final class menu {
		public static final int qr_migrate_menu = 0x7f100005;
		public static final int qr_migrate_menu_reader = 0x7f100006;

	}
	public static final class layout {
		public static final int motcapture = 0x7f03001d;

	}
	public static final class dimen {
		public static final int button_padding_left_large = 0x7f0a0002;
		public static final int button_padding_left_med_large = 0x7f0a0003;
		public static final int button_padding_left_medium = 0x7f0a0004;
		public static final int button_padding_left_small = 0x7f0a0005;
		public static final int button_padding_left_standard = 0x7f0a0006;
		public static final int button_padding_left_xmedium = 0x7f0a0007;
		public static final int button_padding_right_standard = 0x7f0a0008;
		public static final int dialog_margin = 0x7f0a000a;
		public static final int divider_height = 0x7f0a000b;
		public static final int h1_padding_top = 0x7f0a000e;
		public static final int l_padding = 0x7f0a0010;
		public static final int layout_margin = 0x7f0a0013;
		public static final int logo_padding_top = 0x7f0a0015;
		public static final int small_padding = 0x7f0a0021;
		public static final int standard_padding = 0x7f0a0022;
		public static final int toolbar_height = 0x7f0a0028;
		public static final int toolbar_left_margin = 0x7f0a002a;

	}
	public static final class drawable {
		public static final int ic_action_overflow = 0x7f02000f;
		public static final int ic_content_undo = 0x7f020012;
		public static final int ic_launcher = 0x7f020013;
		public static final int ic_menu_moreoverflow_holo_dark = 0x7f020015;
		public static final int ic_menu_moreoverflow_normal_holo_dark = 0x7f020016;
		public static final int migrate_scanning_old_scanning_new = 0x7f020034;
		public static final int options = 0x7f020036;

	}

	public static final class style {
		public static final int ActionBar = 0x7f0f0000;
		public static final int ActionBarTitleText = 0x7f0f001f;
		public static final int AppBaseTheme = 0x7f0f0001;
		public static final int AppTheme = 0x7f0f0003;
		public static final int H1Appearance = 0x7f0f0007;
		public static final int ImageButton = 0x7f0f0008;
		public static final int InstructionalCopyBodyAppearance = 0x7f0f0009;
		public static final int InstructionalCopyBodyLinkAppearance = 0x7f0f000a;
		public static final int InstructionalCopyHAppearance = 0x7f0f000b;
		public static final int MigrateActionBarOverflow = 0x7f0f0025;
		public static final int SubheadAppearance = 0x7f0f0018;
		public static final int ToolbarStyle = 0x7f0f002c;

	}

}
