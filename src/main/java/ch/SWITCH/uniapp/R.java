package ch.SWITCH.uniapp;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int background = 0x7f020000;
		public static final int ic_launcher = 0x7f020001;
		public static final int logo_uni = 0x7f020002;
	}
	public static final class id {
		public static final int LinearLayout1 = 0x7f070009;
		public static final int RelativeLayout1 = 0x7f070005;
		public static final int button_alt_enter = 0x7f07000b;
		public static final int button_altlogin = 0x7f070000;
		public static final int button_altlogin_i = 0x7f070001;
		public static final int button_login = 0x7f070002;
		public static final int button_qr = 0x7f07000c;
		public static final int desc = 0x7f070006;
		public static final int imageView1 = 0x7f070012;
		public static final int input_token = 0x7f07000a;
		public static final int key = 0x7f070010;
		public static final int logo = 0x7f070003;
		public static final int menu_logout = 0x7f070013;
		public static final int table_attributes = 0x7f07000d;
		public static final int table_time = 0x7f07000f;
		public static final int textView1 = 0x7f070004;
		public static final int textView2 = 0x7f07000e;
		public static final int url = 0x7f070007;
		public static final int url_share = 0x7f070008;
		public static final int value = 0x7f070011;
	}
	public static final class layout {
		public static final int activity_aailogin = 0x7f030000;
		public static final int activity_aailogin_alt = 0x7f030001;
		public static final int activity_home = 0x7f030002;
		public static final int keyvaluerow = 0x7f030003;
		public static final int screen_splash = 0x7f030004;
	}
	public static final class menu {
		public static final int activity_home = 0x7f060000;
	}
	public static final class string {
		public static final int app_name = 0x7f040006;
		public static final int desc_aailogin = 0x7f040007;
		public static final int desc_altlogin = 0x7f040008;
		public static final int desc_altlogin_howto = 0x7f040009;
		public static final int desc_splash = 0x7f040010;
		public static final int label_aailogin = 0x7f04000f;
		public static final int label_altlogin = 0x7f04000e;
		public static final int label_login = 0x7f04000b;
		public static final int label_login_code = 0x7f04000a;
		public static final int label_qr = 0x7f04000c;
		public static final int label_share = 0x7f04000d;
		public static final int label_your_attributes = 0x7f040011;
		public static final int label_your_timetable = 0x7f040012;
		public static final int uniapp_apiUrl_authority = 0x7f040003;
		public static final int uniapp_apiUrl_path = 0x7f040004;
		public static final int uniapp_apiUrl_scheme = 0x7f040002;
		public static final int uniapp_client_id = 0x7f040005;
		public static final int uniapp_homeActivity = 0x7f040000;
		public static final int uniapp_id = 0x7f040001;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f050000;
		public static final int AppTheme = 0x7f050001;
	}
}
