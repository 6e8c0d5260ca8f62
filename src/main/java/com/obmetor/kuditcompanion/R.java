package com.obmetor.kuditcompanion;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int bottom_nav_color;
        public static int ic_launcher_background;
        public static int kudit_background;
        public static int kudit_card_stroke;
        public static int kudit_error;
        public static int kudit_log;
        public static int kudit_nav;
        public static int kudit_primary;
        public static int kudit_primary_container;
        public static int kudit_success;
        public static int kudit_surface;
        public static int kudit_surface_high;
        public static int kudit_text;
        public static int kudit_text_secondary;
        public static int kudit_warning;

        private color() {
        }

        static {
            bottom_nav_color = 2131034145;
            ic_launcher_background = 2131034208;
            kudit_background = 2131034209;
            kudit_card_stroke = 2131034210;
            kudit_error = 2131034211;
            kudit_log = 2131034212;
            kudit_nav = 2131034213;
            kudit_primary = 2131034214;
            kudit_primary_container = 2131034215;
            kudit_success = 2131034216;
            kudit_surface = 2131034217;
            kudit_surface_high = 2131034218;
            kudit_text = 2131034219;
            kudit_text_secondary = 2131034220;
            kudit_warning = 2131034221;
        }
    }

    public static final class dimen {
        public static int kudit_bottom_navigation_height;
        public static int kudit_card_padding;
        public static int kudit_feature_card_min_height;
        public static int kudit_feature_card_padding;
        public static int kudit_feature_horizontal_gap;
        public static int kudit_feature_vertical_gap;
        public static int kudit_list_margin;
        public static int kudit_page_bottom;
        public static int kudit_page_horizontal;
        public static int kudit_page_title_size;
        public static int kudit_page_top;
        public static int kudit_profile_size;
        public static int kudit_section_spacing;

        private dimen() {
        }

        static {
            kudit_bottom_navigation_height = 2131099805;
            kudit_card_padding = 2131099806;
            kudit_feature_card_min_height = 2131099807;
            kudit_feature_card_padding = 2131099808;
            kudit_feature_horizontal_gap = 2131099809;
            kudit_feature_vertical_gap = 2131099810;
            kudit_list_margin = 2131099811;
            kudit_page_bottom = 2131099812;
            kudit_page_horizontal = 2131099813;
            kudit_page_title_size = 2131099814;
            kudit_page_top = 2131099815;
            kudit_profile_size = 2131099816;
            kudit_section_spacing = 2131099817;
        }
    }

    public static final class drawable {
        public static int bg_active_user;
        public static int bg_log;
        public static int bg_profile_icon;
        public static int bg_status_chip;
        public static int ic_arrow_back;
        public static int ic_automation;
        public static int ic_device;
        public static int ic_home;
        public static int ic_kudit_mascot;
        public static int ic_launcher_foreground;
        public static int ic_settings;
        public static int ic_user_outline;
        public static int ic_watchface;
        public static int kudit_mascot_sketch;

        private drawable() {
        }

        static {
            bg_active_user = 2131165305;
            bg_log = 2131165306;
            bg_profile_icon = 2131165307;
            bg_status_chip = 2131165308;
            ic_arrow_back = 2131165322;
            ic_automation = 2131165324;
            ic_device = 2131165333;
            ic_home = 2131165334;
            ic_kudit_mascot = 2131165336;
            ic_launcher_foreground = 2131165337;
            ic_settings = 2131165346;
            ic_user_outline = 2131165347;
            ic_watchface = 2131165348;
            kudit_mascot_sketch = 2131165350;
        }
    }

    public static final class id {
        public static int activateUserButton;
        public static int activeUserNameText;
        public static int addAlarmButton;
        public static int addNoteButton;
        public static int addUserButton;
        public static int alarmCard;
        public static int alarmEnabledSwitch;
        public static int alarmFeatureSubtitle;
        public static int alarmLabelText;
        public static int alarmScheduleText;
        public static int alarmTimeText;
        public static int alarmsContainer;
        public static int alarmsSummary;
        public static int alarmsToolbar;
        public static int batteryText;
        public static int bottomNavigation;
        public static int bottomNavigationContainer;
        public static int calendarCard;
        public static int connectButton;
        public static int connectionMetric;
        public static int contentScroll;
        public static int deleteAlarmButton;
        public static int deleteNoteButton;
        public static int deleteUserButton;
        public static int deviceCard;
        public static int deviceText;
        public static int disconnectButton;
        public static int editAlarmButton;
        public static int editNoteButton;
        public static int editUserButton;
        public static int emptyAlarmsText;
        public static int emptyNotesText;
        public static int exactAlarmButton;
        public static int featureGrid;
        public static int homeRefresh;
        public static int lastSyncText;
        public static int logText;
        public static int logToggle;
        public static int navHome;
        public static int navSettings;
        public static int navigationCard;
        public static int navigationFeatureSubtitle;
        public static int noteContentText;
        public static int noteFeatureSubtitle;
        public static int noteTitleText;
        public static int noteUpdatedText;
        public static int notesCard;
        public static int notesContainer;
        public static int notesSummary;
        public static int notesToolbar;
        public static int pageSubtitle;
        public static int pageTitle;
        public static int ringingAlarmText;
        public static int ringingCard;
        public static int rssiText;
        public static int settingsContent;
        public static int statusText;
        public static int stopAlarmButton;
        public static int syncButton;
        public static int userActiveBadge;
        public static int userCountText;
        public static int userNameText;
        public static int usersContainer;
        public static int weatherCard;

        private id() {
        }

        static {
            activateUserButton = 2131230790;
            activeUserNameText = 2131230791;
            addAlarmButton = 2131230794;
            addNoteButton = 2131230795;
            addUserButton = 2131230796;
            alarmCard = 2131230797;
            alarmEnabledSwitch = 2131230798;
            alarmFeatureSubtitle = 2131230799;
            alarmLabelText = 2131230800;
            alarmScheduleText = 2131230801;
            alarmTimeText = 2131230802;
            alarmsContainer = 2131230803;
            alarmsSummary = 2131230804;
            alarmsToolbar = 2131230805;
            batteryText = 2131230825;
            bottomNavigation = 2131230832;
            bottomNavigationContainer = 2131230833;
            calendarCard = 2131230840;
            connectButton = 2131230864;
            connectionMetric = 2131230865;
            contentScroll = 2131230870;
            deleteAlarmButton = 2131230886;
            deleteNoteButton = 2131230887;
            deleteUserButton = 2131230888;
            deviceCard = 2131230896;
            deviceText = 2131230897;
            disconnectButton = 2131230905;
            editAlarmButton = 2131230921;
            editNoteButton = 2131230922;
            editUserButton = 2131230923;
            emptyAlarmsText = 2131230928;
            emptyNotesText = 2131230929;
            exactAlarmButton = 2131230935;
            featureGrid = 2131230940;
            homeRefresh = 2131230970;
            lastSyncText = 2131230991;
            logText = 2131231001;
            logToggle = 2131231002;
            navHome = 2131231063;
            navSettings = 2131231064;
            navigationCard = 2131231065;
            navigationFeatureSubtitle = 2131231066;
            noteContentText = 2131231082;
            noteFeatureSubtitle = 2131231083;
            noteTitleText = 2131231084;
            noteUpdatedText = 2131231085;
            notesCard = 2131231086;
            notesContainer = 2131231087;
            notesSummary = 2131231088;
            notesToolbar = 2131231089;
            pageSubtitle = 2131231114;
            pageTitle = 2131231115;
            ringingAlarmText = 2131231141;
            ringingCard = 2131231142;
            rssiText = 2131231145;
            settingsContent = 2131231169;
            statusText = 2131231203;
            stopAlarmButton = 2131231205;
            syncButton = 2131231210;
            userActiveBadge = 2131231265;
            userCountText = 2131231266;
            userNameText = 2131231267;
            usersContainer = 2131231268;
            weatherCard = 2131231279;
        }
    }

    public static final class layout {
        public static int activity_alarms;
        public static int activity_main;
        public static int activity_notes;
        public static int item_alarm;
        public static int item_note;
        public static int item_user;
        public static int view_settings;

        private layout() {
        }

        static {
            activity_alarms = 2131427356;
            activity_main = 2131427357;
            activity_notes = 2131427358;
            item_alarm = 2131427377;
            item_note = 2131427378;
            item_user = 2131427379;
            view_settings = 2131427441;
        }
    }

    public static final class menu {
        public static int menu_bottom_navigation;

        private menu() {
        }

        static {
            menu_bottom_navigation = 2131558400;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 2131623936;
            ic_launcher_round = 2131623937;
        }
    }

    public static final class string {
        public static int activate_user;
        public static int add_user;
        public static int app_name;
        public static int connect;
        public static int delete_user;
        public static int disconnect;
        public static int edit_user;
        public static int home;
        public static int home_welcome_subtitle;
        public static int settings;
        public static int sync_time;

        private string() {
        }

        static {
            activate_user = 2131755035;
            add_user = 2131755036;
            app_name = 2131755038;
            connect = 2131755057;
            delete_user = 2131755058;
            disconnect = 2131755059;
            edit_user = 2131755060;
            home = 2131755067;
            home_welcome_subtitle = 2131755068;
            settings = 2131755180;
            sync_time = 2131755184;
        }
    }

    public static final class style {
        public static int KuditBottomNavIndicator;
        public static int KuditBottomNavText;
        public static int Theme_KuditCompanion;

        private style() {
        }

        static {
            KuditBottomNavIndicator = 2131820834;
            KuditBottomNavText = 2131820835;
            Theme_KuditCompanion = 2131821097;
        }
    }
}
