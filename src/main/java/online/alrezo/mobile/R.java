package online.alrezo.mobile;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099763;
        public static int nex_bg_deep = 2131100589;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_nex = 2131230981;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231118;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231119;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231120;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231121;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231122;
        public static int rn_edit_text_material = 2131231140;
        public static int src_assets_nexlogo = 2131231142;
    }

    public static final class font {
        private font() {}

        public static int figtree = 2131296256;
        public static int figtree_bold = 2131296257;
        public static int figtree_extrabold = 2131296258;
        public static int figtree_medium = 2131296259;
        public static int figtree_regular = 2131296260;
        public static int figtree_semibold = 2131296261;
        public static int fredoka = 2131296262;
        public static int fredoka_semibold = 2131296263;
        public static int grenze = 2131296264;
        public static int grenze_bold = 2131296265;
        public static int marker = 2131296266;
        public static int marker_regular = 2131296267;
        public static int oswald = 2131296268;
        public static int oswald_semibold = 2131296269;
        public static int pixelify = 2131296270;
        public static int pixelify_bold = 2131296271;
        public static int pixelify_medium = 2131296272;
        public static int playfair = 2131296273;
        public static int playfair_bold = 2131296274;
        public static int playfair_extrabold = 2131296275;
        public static int playfair_medium = 2131296276;
        public static int playfair_regular = 2131296277;
        public static int playfair_semibold = 2131296278;
        public static int poppins = 2131296279;
        public static int poppins_bold = 2131296280;
        public static int poppins_extrabold = 2131296281;
        public static int poppins_medium = 2131296282;
        public static int poppins_regular = 2131296283;
        public static int poppins_semibold = 2131296284;
        public static int righteous = 2131296285;
        public static int righteous_regular = 2131296286;
        public static int spacemono = 2131296288;
        public static int spacemono_bold = 2131296289;
        public static int spacemono_regular = 2131296290;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class raw {
        private raw() {}

        public static int hw_badge = 2131820545;
        public static int hw_connect = 2131820546;
        public static int hw_egg = 2131820547;
        public static int hw_hangup = 2131820548;
        public static int hw_join = 2131820549;
        public static int hw_leave = 2131820550;
        public static int hw_screen_off = 2131820551;
        public static int hw_screen_on = 2131820552;
        public static int keep = 2131820553;
        public static int nex_connect = 2131820554;
        public static int nex_deafen_off = 2131820555;
        public static int nex_deafen_on = 2131820556;
        public static int nex_hangup = 2131820557;
        public static int nex_join = 2131820558;
        public static int nex_leave = 2131820559;
        public static int nex_message = 2131820560;
        public static int nex_mute_off = 2131820561;
        public static int nex_mute_on = 2131820562;
        public static int nex_ringback = 2131820563;
        public static int nex_screen_off = 2131820564;
        public static int nex_screen_on = 2131820565;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886109;
        public static int react_native_dev_server_ip = 2131886402;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131951629;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2132082688;
        public static int network_security_config = 2132082695;
        public static int update_paths = 2132082697;
    }
}
