package cz.quatano.android.lib;

/**
 * Resource ids of the library, for linking the R classes of apps to it.
 */
public final class R {

    private R() {}

    public static final class anim {
        private anim() {}

        public static final int disappear=2130771980;
        public static final int grow_from_bottom=2130771981;
        public static final int grow_from_bottomleft_to_topright=2130771982;
        public static final int grow_from_bottomright_to_topleft=2130771983;
        public static final int grow_from_top=2130771984;
        public static final int grow_from_topleft_to_bottomright=2130771985;
        public static final int grow_from_topright_to_bottomleft=2130771986;
        public static final int pump_bottom=2130771987;
        public static final int pump_top=2130771988;
        public static final int shrink_from_bottom=2130771989;
        public static final int shrink_from_bottomleft_to_topright=2130771990;
        public static final int shrink_from_bottomright_to_topleft=2130771991;
        public static final int shrink_from_top=2130771992;
        public static final int shrink_from_topleft_to_bottomright=2130771993;
        public static final int shrink_from_topright_to_bottomleft=2130771994;
    }
    public static final class array {
        private array() {}

        public static final int months=2130837505;
    }
    public static final class drawable {
        private drawable() {}

        public static final int arrow_down=2131165274;
        public static final int arrow_up=2131165276;
        public static final int camera_crop_height=2131165302;
        public static final int camera_crop_width=2131165303;
        public static final int indicator_autocrop=2131165388;
        public static final int logo_eman_blue=2131165394;
        public static final int logo_eman_white=2131165395;
        public static final int popup=2131165408;
    }
    public static final class id {
        private id() {}

        public static final int arrow_down=2131230765;
        public static final int arrow_up=2131230766;

        public static final int discard=2131230825;
        public static final int image=2131230852;
        public static final int imgLogoEman=2131230854;
        public static final int name=2131230883;
        public static final int progressBar=2131230904;
        public static final int right=2131230916;

        public static final int rotate=2131230920;

        public static final int save=2131230921;
        public static final int scroller=2131230927;
        public static final int tracks=2131230979;
        public static final int value=2131230988;
        public static final int version=2131230989;
        public static final int developedBy=2131230821;

        public static final int layoutName=2131230861;
    }
    public static final class layout {
        private layout() {}

        public static final int cropimage=2131361837;
        public static final int eman_info=2131361841;
        public static final int quick_action_base_layout=2131361870;
        public static final int row_table=2131361871;
    }
    public static final class string {
        private string() {}

        public static final int call_error=2131558469;
        public static final int close=2131558473;
        public static final int connection_error=2131558492;
        public static final int crop_crop_text=2131558493;

        public static final int crop_discard_text=2131558494;
        public static final int crop_rotate_text=2131558495;
        public static final int crop_save_text=2131558496;

        public static final int delete=2131558507;
        public static final int developed_by=2131558509;
        public static final int done=2131558510;

        public static final int down=2131558511;

        public static final int edit=2131558512;
        public static final int eman=2131558517;
        public static final int eman_url=2131558518;
        public static final int gps_not_enabled_message=2131558533;
        public static final int help=2131558535;
        public static final int loading=2131558541;
        public static final int login_error=2131558548;
        public static final int long_password=2131558555;
        public static final int map=2131558556;
        public static final int my_location=2131558558;
        public static final int name_and_surname=2131558559;
        public static final int no=2131558560;
        public static final int no_browser_intent=2131558561;
        public static final int no_dial_intent=2131558562;
        public static final int no_mail_client=2131558563;
        public static final int no_map_intent=2131558564;
        public static final int no_name=2131558565;
        public static final int no_navigate_intent=2131558566;
        public static final int no_password=2131558567;
        public static final int no_phone_number=2131558569;

        public static final int no_photo_picker=2131558571;
        public static final int no_surname=2131558572;
        public static final int no_video_player=2131558573;
        public static final int no_year_of_birth=2131558574;
        public static final int not_available=2131558575;
        public static final int not_matching_password=2131558576;

        public static final int note=2131558577;
        public static final int phone_number=2131558605;
        public static final int push_notification=2131558614;
        public static final int runningFaceDetection=2131558629;

        public static final int satellite_map_mode=2131558630;
        public static final int saving=2131558631;
        public static final int send=2131558638;
        public static final int up=2131558678;
        public static final int version=2131558682;
        public static final int wrong_email=2131558708;

        public static final int yes=2131558710;
    }
    public static final class style{
        private style() {}

        /** Animation **/
        public static final int Animations = 2131623943;
        public static final int Animations_PopDownMenu = 2131623944;
        public static final int Animations_PopDownMenu_Center = 2131623945;
        public static final int Animations_PopDownMenu_Left = 2131623946;
        public static final int Animations_PopDownMenu_Reflect = 2131623947;
        public static final int Animations_PopDownMenu_Right = 2131623948;
        public static final int Animations_PopUpMenu = 2131623949;
        public static final int Animations_PopUpMenu_Center = 2131623950;
        public static final int Animations_PopUpMenu_Left = 2131623951;
        public static final int Animations_PopUpMenu_Reflect = 2131623952;
        public static final int Animations_PopUpMenu_Right = 2131623953;

        /** Date edit picker style **/
        public static final int edit_date_picker = 2131624323;

    }
    public static final class raw {
        private raw() {}

        public static final int dtest_cert=2131492864;
    }

}
