package ch.plum.wdrecomp;

public final class R {
	private R() {}
	public static final class mipmap {
		public static int ic_launcher=0x7f010000;
		private mipmap() {}
	}
	public static final class string {
		public static int app_name=0x7f020000;
		public static int boot_jit_cached=0x7f020001;
		public static int boot_jit_compiling=0x7f020002;
		public static int boot_jit_init=0x7f020003;
		public static int boot_jit_title=0x7f020004;
		public static int btn_cancel=0x7f020005;
		public static int btn_clear_jit_cache=0x7f020006;
		public static int btn_copy_log=0x7f020007;
		public static int btn_export_log=0x7f020008;
		public static int btn_import_driver=0x7f020009;
		public static int btn_import_folder=0x7f02000a;
		public static int btn_import_pack=0x7f02000b;
		public static int btn_play=0x7f02000c;
		public static int btn_remove_driver=0x7f02000d;
		public static int drv_auto=0x7f02000e;
		public static int drv_custom=0x7f02000f;
		public static int drv_import_failed=0x7f020010;
		public static int drv_import_no_so=0x7f020011;
		public static int drv_imported=0x7f020012;
		public static int drv_removed=0x7f020013;
		public static int drv_system=0x7f020014;
		public static int drv_turnip=0x7f020015;
		public static int fps_30=0x7f020016;
		public static int fps_60=0x7f020017;
		public static int help_text=0x7f020018;
		public static int imp_cancelled=0x7f020019;
		public static int imp_done=0x7f02001a;
		public static int imp_extract_cancelled=0x7f02001b;
		public static int imp_extract_failed=0x7f02001c;
		public static int imp_failed=0x7f02001d;
		public static int imp_low_space=0x7f02001e;
		public static int imp_low_space_extract=0x7f02001f;
		public static int imp_missing_files=0x7f020020;
		public static int imp_pack_done=0x7f020021;
		public static int imp_pack_incomplete=0x7f020022;
		public static int imp_pack_no_exe=0x7f020023;
		public static int imp_write_failed=0x7f020024;
		public static int imp_zip_bad_entry=0x7f020025;
		public static int imp_zip_bad_local=0x7f020026;
		public static int imp_zip_bad_method=0x7f020027;
		public static int imp_zip_bad_z64=0x7f020028;
		public static int imp_zip_cd_too_large=0x7f020029;
		public static int imp_zip_eof=0x7f02002a;
		public static int imp_zip_no_cd=0x7f02002b;
		public static int imp_zip_too_small=0x7f02002c;
		public static int preset_balanced=0x7f02002d;
		public static int preset_high=0x7f02002e;
		public static int preset_low=0x7f02002f;
		public static int progress_copying=0x7f020030;
		public static int progress_extracting=0x7f020031;
		public static int res_1080p=0x7f020032;
		public static int res_540p=0x7f020033;
		public static int res_720p=0x7f020034;
		public static int res_900p=0x7f020035;
		public static int res_native=0x7f020036;
		public static int setting_driver=0x7f020037;
		public static int setting_fps=0x7f020038;
		public static int setting_preset=0x7f020039;
		public static int setting_res=0x7f02003a;
		public static int setting_touch=0x7f02003b;
		public static int status_data_found=0x7f02003c;
		public static int status_jit_cache_cleared=0x7f02003d;
		public static int status_jit_cache_empty=0x7f02003e;
		public static int status_log_copied=0x7f02003f;
		public static int status_log_empty=0x7f020040;
		public static int status_log_export_failed=0x7f020041;
		public static int status_log_exported=0x7f020042;
		public static int status_no_data=0x7f020043;
		public static int status_pack_unreadable=0x7f020044;
		public static int status_pack_unreadable_err=0x7f020045;
		public static int status_ready_to_play=0x7f020046;
		public static int status_source_hub=0x7f020047;
		public static int status_source_internal=0x7f020048;
		public static int status_source_sdcard=0x7f020049;
		public static int subtitle_aot=0x7f02004a;
		public static int subtitle_lazy=0x7f02004b;
		public static int touch_auto=0x7f02004c;
		public static int touch_off=0x7f02004d;
		public static int touch_on=0x7f02004e;
		private string() {}
	}
}
