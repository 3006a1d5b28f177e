package com.sydalio.avldelivery;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int bounce = 2130771980;
        public static final int hscroll_open = 2130771998;
        public static final int left_to_right = 2130771999;
        public static final int right_to_left = 2130772007;
        public static final int slide_down = 2130772008;
        public static final int slide_down_slow = 2130772009;
        public static final int slide_in_up = 2130772010;
        public static final int slide_out_up = 2130772011;
        public static final int slide_up = 2130772012;

        private anim() {
        }
    }

    public static final class attr {
        public static final int clearOnDoubleClick = 2130903252;
        public static final int penColor = 2130903904;
        public static final int penMaxWidth = 2130903905;
        public static final int penMinWidth = 2130903906;
        public static final int velocityFilterWeight = 2130904246;

        private attr() {
        }
    }

    public static final class color {
        public static final int colorApp = 2131034157;
        public static final int colorBGGrey = 2131034158;
        public static final int colorBlack = 2131034159;
        public static final int colorBlue = 2131034160;
        public static final int colorBtnGrey = 2131034161;
        public static final int colorDarkBlue = 2131034162;
        public static final int colorGray = 2131034163;
        public static final int colorGrayBg = 2131034164;
        public static final int colorGreen = 2131034165;
        public static final int colorGreyDark = 2131034166;
        public static final int colorGreyLight = 2131034167;
        public static final int colorHighlight = 2131034168;
        public static final int colorHintText = 2131034169;
        public static final int colorIconGrey = 2131034170;
        public static final int colorLinkText = 2131034171;
        public static final int colorOrange = 2131034172;
        public static final int colorPopupBG = 2131034173;
        public static final int colorPush = 2131034174;
        public static final int colorRed = 2131034175;
        public static final int colorRedTrans = 2131034176;
        public static final int colorSelectedDot = 2131034177;
        public static final int colorSemiTransparent = 2131034178;
        public static final int colorTxtBlack = 2131034179;
        public static final int colorTxtNonSelected = 2131034180;
        public static final int colorTxtSelected = 2131034181;
        public static final int colorTxtWhite = 2131034182;
        public static final int colorValue = 2131034183;
        public static final int colorValueLabel = 2131034184;
        public static final int colorValueSelected = 2131034185;
        public static final int colorWhite = 2131034186;
        public static final int shimmerPlaceholderbg = 2131034748;

        private color() {
        }
    }

    public static final class dimen {
        public static final int btn_left_text = 2131099730;
        public static final int list_item_main = 2131099806;
        public static final int list_item_sub = 2131099807;
        public static final int list_item_sub2 = 2131099808;
        public static final int main_head = 2131100016;
        public static final int margin_left = 2131100017;
        public static final int margin_right = 2131100018;
        public static final int margin_top = 2131100019;
        public static final int screen_padding = 2131100267;
        public static final int sub_head = 2131100268;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int background_edittext = 2131165302;
        public static final int bg_button = 2131165303;
        public static final int border_bottom = 2131165304;
        public static final int border_bottom_dotted = 2131165305;
        public static final int border_bottom_red = 2131165306;
        public static final int border_radius3 = 2131165307;
        public static final int border_red = 2131165308;
        public static final int bordertop = 2131165309;
        public static final int bordertop3 = 2131165310;
        public static final int button_selector = 2131165319;
        public static final int choice_bg = 2131165320;
        public static final int circle_shadow = 2131165321;
        public static final int circle_shadow_appcolor = 2131165322;
        public static final int circle_shadow_red = 2131165323;
        public static final int circular_progress_bar = 2131165324;
        public static final int circular_shape = 2131165325;
        public static final int defaultdot_large = 2131165345;
        public static final int delivery = 2131165346;
        public static final int delivery_task_map_bg = 2131165347;
        public static final int dot_selecter_large = 2131165353;
        public static final int edittextstyle = 2131165354;
        public static final int grey_bg_background = 2131165357;
        public static final int grey_bg_button = 2131165358;
        public static final int grey_bg_dark_comment = 2131165359;
        public static final int grey_bg_light = 2131165360;
        public static final int grey_bg_light_comment = 2131165361;
        public static final int grey_br_whitebg_button = 2131165362;
        public static final int grey_br_whitebgtxtfield = 2131165363;
        public static final int ic_arrow_back_red = 2131165364;
        public static final int ic_arrow_goback = 2131165365;
        public static final int ic_arrow_goback_red = 2131165366;
        public static final int ic_attachment_icon = 2131165367;
        public static final int ic_back_arrow_black = 2131165368;
        public static final int ic_back_arrow_red = 2131165369;
        public static final int ic_back_black_button = 2131165370;
        public static final int ic_border_bottom2 = 2131165371;
        public static final int ic_border_dt = 2131165372;
        public static final int ic_border_right = 2131165373;
        public static final int ic_border_thick = 2131165374;
        public static final int ic_bottom_rectangle = 2131165375;
        public static final int ic_camera = 2131165376;
        public static final int ic_camera_black = 2131165377;
        public static final int ic_chat_activ_arow = 2131165378;
        public static final int ic_circle = 2131165379;
        public static final int ic_circle_green = 2131165380;
        public static final int ic_circle_skip_button = 2131165381;
        public static final int ic_close = 2131165383;
        public static final int ic_comment = 2131165384;
        public static final int ic_date_calendar_icon = 2131165385;
        public static final int ic_date_calendar_red = 2131165386;
        public static final int ic_delete_red = 2131165387;
        public static final int ic_delivery_login_icon = 2131165388;
        public static final int ic_delivery_ord_compltd_count = 2131165389;
        public static final int ic_delivery_task_green_count = 2131165390;
        public static final int ic_delivery_task_map_go_btn = 2131165391;
        public static final int ic_delivery_task_map_pin = 2131165392;
        public static final int ic_delivery_task_map_white_bg = 2131165393;
        public static final int ic_delivery_task_red_count = 2131165394;
        public static final int ic_delivery_task_start = 2131165395;
        public static final int ic_delivery_task_start_count = 2131165396;
        public static final int ic_delivery_tasks = 2131165397;
        public static final int ic_delivery_tasks_splash = 2131165398;
        public static final int ic_deliverytask_splash = 2131165399;
        public static final int ic_distance_icon = 2131165400;
        public static final int ic_done_white = 2131165401;
        public static final int ic_dot_black = 2131165402;
        public static final int ic_down_arrow = 2131165403;
        public static final int ic_down_arrow_chat = 2131165404;
        public static final int ic_emoji_smiley = 2131165405;
        public static final int ic_get_direction = 2131165406;
        public static final int ic_grey_close_circle_icon = 2131165407;
        public static final int ic_grey_dot = 2131165408;
        public static final int ic_grey_skip_button = 2131165409;
        public static final int ic_info_small = 2131165410;
        public static final int ic_launcher_background = 2131165412;
        public static final int ic_launcher_foreground = 2131165413;
        public static final int ic_list_icon = 2131165414;
        public static final int ic_map_arow = 2131165418;
        public static final int ic_map_arow_questn = 2131165419;
        public static final int ic_map_arrow_grey = 2131165420;
        public static final int ic_map_point = 2131165421;
        public static final int ic_marker_black = 2131165422;
        public static final int ic_marker_green = 2131165423;
        public static final int ic_marker_red = 2131165424;
        public static final int ic_next_arow_grey = 2131165429;
        public static final int ic_next_arow_red = 2131165430;
        public static final int ic_next_arrow = 2131165431;
        public static final int ic_no_internet = 2131165432;
        public static final int ic_note_blankslate = 2131165433;
        public static final int ic_notes = 2131165434;
        public static final int ic_notes_black = 2131165435;
        public static final int ic_order_selected = 2131165436;
        public static final int ic_plus = 2131165437;
        public static final int ic_plus_active = 2131165438;
        public static final int ic_plus_grey = 2131165439;
        public static final int ic_plus_inactive = 2131165440;
        public static final int ic_red_close_circle_icon = 2131165441;
        public static final int ic_right_arrow_red_icon = 2131165442;
        public static final int ic_right_side_home_btn = 2131165443;
        public static final int ic_right_side_top_curv = 2131165444;
        public static final int ic_rounded_top_corner = 2131165445;
        public static final int ic_send_btn_grey = 2131165446;
        public static final int ic_send_btn_white = 2131165447;
        public static final int ic_shimmer_red_bg = 2131165448;
        public static final int ic_shimmer_view_bg = 2131165449;
        public static final int ic_signature_blankslate = 2131165450;
        public static final int ic_signature_icon = 2131165451;
        public static final int ic_task_blankslate = 2131165452;
        public static final int ic_time = 2131165453;
        public static final int ic_trans_rounded_top_corner = 2131165454;
        public static final int ic_user_comment = 2131165455;
        public static final int ic_white_tick_round = 2131165456;
        public static final int load = 2131165457;
        public static final int man_icon = 2131165466;
        public static final int marker_start_green = 2131165467;
        public static final int marker_start_red = 2131165468;
        public static final int progressbar = 2131165529;
        public static final int push_notification = 2131165530;
        public static final int radio_button_selector = 2131165531;
        public static final int red_bg_button = 2131165532;
        public static final int red_br_whitebg_button = 2131165533;
        public static final int selected_dot_large = 2131165534;
        public static final int shadow_bottom = 2131165535;
        public static final int shadow_top = 2131165536;
        public static final int splash = 2131165537;
        public static final int startloc_white = 2131165538;
        public static final int startlocation_green = 2131165539;
        public static final int startlocation_red = 2131165540;
        public static final int test = 2131165541;
        public static final int trackview_logo = 2131165545;
        public static final int under_contruction = 2131165546;
        public static final int white_bg_comment = 2131165547;
        public static final int whitebg_radius_shadow = 2131165548;
        public static final int woops_icon = 2131165549;

        private drawable() {
        }
    }

    public static final class id {
        public static final int appbarCompleteOrder = 2131230803;
        public static final int appbarViewNotes = 2131230804;
        public static final int baseLayout = 2131230813;
        public static final int bgComment = 2131230818;
        public static final int bottom_bar = 2131230821;
        public static final int bottom_bar2 = 2131230822;
        public static final int brdr_sign = 2131230827;
        public static final int btnBack2Gal = 2131230828;
        public static final int btnBacktoTaskDet = 2131230829;
        public static final int btnCamera = 2131230830;
        public static final int btnCancelPhotoOpt = 2131230831;
        public static final int btnClear = 2131230832;
        public static final int btnClose = 2131230833;
        public static final int btnComment = 2131230834;
        public static final int btnCommentChat = 2131230835;
        public static final int btnComplete = 2131230836;
        public static final int btnCompleteStop = 2131230837;
        public static final int btnConfmComplete = 2131230838;
        public static final int btnDelete = 2131230839;
        public static final int btnDeletetxt = 2131230840;
        public static final int btnDirection = 2131230841;
        public static final int btnDoLater = 2131230842;
        public static final int btnDone = 2131230843;
        public static final int btnDonettxt = 2131230844;
        public static final int btnDonetxt = 2131230845;
        public static final int btnFrmLibrary = 2131230846;
        public static final int btnGetDirection = 2131230847;
        public static final int btnGetDirectionStart = 2131230848;
        public static final int btnGetDirectionStarttxt = 2131230849;
        public static final int btnGetDirectiontxt = 2131230850;
        public static final int btnGoBack = 2131230851;
        public static final int btnGoback = 2131230852;
        public static final int btnLive = 2131230853;
        public static final int btnLogin = 2131230854;
        public static final int btnNotes = 2131230855;
        public static final int btnOpenSettings = 2131230856;
        public static final int btnProceed = 2131230857;
        public static final int btnRemoveSig = 2131230858;
        public static final int btnSaveNote = 2131230859;
        public static final int btnSayHi = 2131230860;
        public static final int btnSeeOnMap = 2131230861;
        public static final int btnSeeOnMapImg = 2131230862;
        public static final int btnSeeOnMapTxt = 2131230863;
        public static final int btnSendComment = 2131230864;
        public static final int btnShowList = 2131230865;
        public static final int btnSkip = 2131230866;
        public static final int btnSkipStop = 2131230867;
        public static final int btnStartRoute = 2131230868;
        public static final int btnStartRouteTxt = 2131230869;
        public static final int btnTakePhoto = 2131230870;
        public static final int btn_cancel = 2131230871;
        public static final int dots = 2131230938;
        public static final int edtOrdrNote = 2131230953;
        public static final int edtTokenNo = 2131230954;
        public static final int edttxtComment = 2131230955;
        public static final int emptyDeliveryTasks = 2131230958;
        public static final int emptyTaskComment = 2131230959;
        public static final int frameMain = 2131230984;
        public static final int gifImageView = 2131230989;
        public static final int grdviewPhotos = 2131230994;
        public static final int hScrollItem = 2131230999;
        public static final int headTaskComments = 2131231000;
        public static final int image7 = 2131231015;
        public static final int imgBlankSlate = 2131231016;
        public static final int imgComment = 2131231017;
        public static final int imgDelDoc = 2131231018;
        public static final int imgDelivery = 2131231019;
        public static final int imgDot = 2131231020;
        public static final int imgNote = 2131231021;
        public static final int imgSign = 2131231022;
        public static final int imgSkip = 2131231023;
        public static final int img_marker = 2131231024;
        public static final int lblDrawSign = 2131231037;
        public static final int llAttachments = 2131231047;
        public static final int llBtnRegion = 2131231048;
        public static final int llBtnView = 2131231049;
        public static final int llClear = 2131231050;
        public static final int llCompleted = 2131231051;
        public static final int llConfmComplete = 2131231052;
        public static final int llDelStopInfo = 2131231053;
        public static final int llDeliveryTasks = 2131231054;
        public static final int llDone = 2131231055;
        public static final int llFooter = 2131231056;
        public static final int llInfoReg = 2131231057;
        public static final int llLabel = 2131231058;
        public static final int llLoader = 2131231059;
        public static final int llNew = 2131231060;
        public static final int llOther = 2131231061;
        public static final int llPhotoOpt = 2131231062;
        public static final int llPreComplete = 2131231063;
        public static final int llRefresh = 2131231064;
        public static final int llSignature = 2131231065;
        public static final int llSplash = 2131231066;
        public static final int llTaskComments = 2131231067;
        public static final int llTitle = 2131231068;
        public static final int llTxtComment = 2131231069;
        public static final int llViewNotes = 2131231070;
        public static final int ll_addSign = 2131231071;
        public static final int ll_imgBorder = 2131231072;
        public static final int ll_map_region = 2131231073;
        public static final int ll_markerview = 2131231074;
        public static final int lstDeliveryDet = 2131231075;
        public static final int lstDeliveryOrder = 2131231076;
        public static final int lstDeliveryTasks = 2131231077;
        public static final int lstOrdrNotes = 2131231078;
        public static final int lstTaskComments = 2131231079;
        public static final int lstTaskNotes = 2131231080;
        public static final int map_track = 2131231081;
        public static final int optNoHome = 2131231161;
        public static final int optOther = 2131231162;
        public static final int optWrngAdd = 2131231163;
        public static final int pbSpinner = 2131231176;
        public static final int progressBarCircle = 2131231183;
        public static final int radio_group = 2131231188;
        public static final int rlChoices = 2131231198;
        public static final int scrllComment = 2131231209;
        public static final int shimmer_view_container = 2131231230;
        public static final int signatureView = 2131231235;
        public static final int simpleVideoView = 2131231236;
        public static final int tab_layout = 2131231273;
        public static final int taskNote = 2131231287;
        public static final int title = 2131231306;
        public static final int toolbarVehGpList = 2131231310;
        public static final int txtAddSig = 2131231322;
        public static final int txtAddress = 2131231323;
        public static final int txtArrivalStatus = 2131231324;
        public static final int txtClientAddress = 2131231325;
        public static final int txtClientMob = 2131231326;
        public static final int txtClientName = 2131231327;
        public static final int txtComment = 2131231328;
        public static final int txtCommenthint = 2131231329;
        public static final int txtComplete = 2131231330;
        public static final int txtCompltTask = 2131231331;
        public static final int txtCompltdOn = 2131231332;
        public static final int txtComplte = 2131231333;
        public static final int txtConfirm = 2131231334;
        public static final int txtConfmSkip = 2131231335;
        public static final int txtDeliveryTask = 2131231336;
        public static final int txtDistance = 2131231337;
        public static final int txtDoLater = 2131231338;
        public static final int txtDropOffs = 2131231339;
        public static final int txtHeaderDate = 2131231340;
        public static final int txtHrsWrkd = 2131231341;
        public static final int txtKmCovrd = 2131231342;
        public static final int txtNo = 2131231343;
        public static final int txtNotesCount = 2131231344;
        public static final int txtOrderNo = 2131231345;
        public static final int txtOrderType = 2131231346;
        public static final int txtOrdsCompltd = 2131231347;
        public static final int txtPhoto = 2131231348;
        public static final int txtPhotoCount = 2131231349;
        public static final int txtPickups = 2131231350;
        public static final int txtProceed = 2131231351;
        public static final int txtScheduledDtTime = 2131231352;
        public static final int txtScheduledDtTimeStart = 2131231353;
        public static final int txtScheduledStartDt = 2131231354;
        public static final int txtScheduledStartDtTime = 2131231355;
        public static final int txtScheduledStartTime = 2131231356;
        public static final int txtSkip = 2131231357;
        public static final int txtSortOrder = 2131231358;
        public static final int txtStartedOn = 2131231359;
        public static final int txtStartedStatus = 2131231360;
        public static final int txtStopCnt = 2131231361;
        public static final int txtStops = 2131231362;
        public static final int txtTaskDesc = 2131231363;
        public static final int txtTaskNote = 2131231364;
        public static final int txtTaskStatus = 2131231365;
        public static final int txtTimeDur = 2131231366;
        public static final int txtTitle = 2131231367;
        public static final int txtValidateToken = 2131231368;
        public static final int txtVehicle = 2131231369;
        public static final int txtViewAttchmnts = 2131231370;
        public static final int txtWeight = 2131231371;
        public static final int txtdoneBy = 2131231372;
        public static final int txtdoneTime = 2131231373;
        public static final int txtstartWaypoint = 2131231374;
        public static final int txttaskName = 2131231375;
        public static final int viewAttachment = 2131231382;
        public static final int viewChoices = 2131231383;
        public static final int viewPhotoGalList = 2131231384;
        public static final int viewPhotoGalZoom = 2131231385;
        public static final int viewRemarks = 2131231386;
        public static final int view_pager = 2131231388;
        public static final int vpgrPhoto = 2131231396;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_complete_order = 2131427356;
        public static final int activity_delivery_note = 2131427357;
        public static final int activity_delivery_signature = 2131427358;
        public static final int activity_delivery_task_detail = 2131427359;
        public static final int activity_delivery_tasks_map = 2131427360;
        public static final int activity_delivery_tasks_new = 2131427361;
        public static final int activity_enable_location = 2131427362;
        public static final int activity_image_gallery_delivery = 2131427363;
        public static final int activity_launcher = 2131427364;
        public static final int activity_login_delivery_token = 2131427365;
        public static final int activity_main = 2131427366;
        public static final int activity_no_internet_page = 2131427367;
        public static final int activity_order_success = 2131427368;
        public static final int activity_prominent_disclosure = 2131427369;
        public static final int activity_skip_reason = 2131427370;
        public static final int activity_splash_screen = 2131427371;
        public static final int activity_task_comment = 2131427372;
        public static final int activity_view_attachments = 2131427373;
        public static final int activity_view_notes = 2131427374;
        public static final int fragment_task_list = 2131427394;
        public static final int home_item_layout = 2131427395;
        public static final int hscroll_item_delivery_task_detail = 2131427396;
        public static final int marker_clientloc = 2131427401;
        public static final int marker_live_layout = 2131427402;
        public static final int placeholder_delivery_task_detail = 2131427453;
        public static final int placeholder_delivery_tasks = 2131427454;
        public static final int placeholder_startloc = 2131427455;
        public static final int placeholder_task_comment = 2131427456;
        public static final int row_item_delivery_order = 2131427457;
        public static final int row_item_delivery_tasks = 2131427458;
        public static final int row_item_header_task_comment = 2131427459;
        public static final int row_item_photogallery = 2131427460;
        public static final int row_item_task_comment = 2131427461;
        public static final int row_item_task_note = 2131427462;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
        public static final int splash_logo = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int action_using = 2131689499;
        public static final int app_name = 2131689501;
        public static final int colorTransBlue = 2131689513;
        public static final int default_web_client_id = 2131689532;
        public static final int err_0001 = 2131689533;
        public static final int err_0002 = 2131689534;
        public static final int err_0003 = 2131689535;
        public static final int err_0004 = 2131689536;
        public static final int err_1001 = 2131689537;
        public static final int err_1002 = 2131689538;
        public static final int err_no_data = 2131689539;
        public static final int err_try_again = 2131689540;
        public static final int err_ver_0002 = 2131689541;
        public static final int err_wait = 2131689542;
        public static final int firebase_database_url = 2131689549;
        public static final int gcm_defaultSenderId = 2131689550;
        public static final int google_api_key = 2131689551;
        public static final int google_app_id = 2131689552;
        public static final int google_crash_reporting_api_key = 2131689553;
        public static final int google_maps_key = 2131689554;
        public static final int google_storage_bucket = 2131689555;
        public static final int lang_Cancel = 2131689559;
        public static final int lang_Delete = 2131689560;
        public static final int lang_Done = 2131689561;
        public static final int lang_a_head = 2131689562;
        public static final int lang_add = 2131689563;
        public static final int lang_add_notes = 2131689564;
        public static final int lang_add_ur_cmmnts = 2131689565;
        public static final int lang_addphoto = 2131689566;
        public static final int lang_all = 2131689567;
        public static final int lang_attchmnts = 2131689568;
        public static final int lang_behind = 2131689569;
        public static final int lang_calc = 2131689570;
        public static final int lang_call_err = 2131689571;
        public static final int lang_canc = 2131689572;
        public static final int lang_chats = 2131689573;
        public static final int lang_clear = 2131689574;
        public static final int lang_client = 2131689575;
        public static final int lang_cmpltd_on = 2131689576;
        public static final int lang_cnfm_skip = 2131689577;
        public static final int lang_cnfrm_stat_head = 2131689578;
        public static final int lang_cnfrm_status = 2131689579;
        public static final int lang_comment = 2131689580;
        public static final int lang_comments = 2131689581;
        public static final int lang_comp = 2131689582;
        public static final int lang_comp_order = 2131689583;
        public static final int lang_compl_msg = 2131689584;
        public static final int lang_compl_on = 2131689585;
        public static final int lang_compl_task = 2131689586;
        public static final int lang_complt = 2131689587;
        public static final int lang_compltn_cancel_confm = 2131689588;
        public static final int lang_confm_compltn = 2131689589;
        public static final int lang_confm_skip = 2131689590;
        public static final int lang_contact_admin = 2131689591;
        public static final int lang_day = 2131689592;
        public static final int lang_days = 2131689593;
        public static final int lang_delivered = 2131689594;
        public static final int lang_delvry_tasks = 2131689595;
        public static final int lang_dist = 2131689596;
        public static final int lang_do_later = 2131689597;
        public static final int lang_draw_sign = 2131689598;
        public static final int lang_dropOff = 2131689599;
        public static final int lang_dropoffs = 2131689600;
        public static final int lang_duplicate = 2131689601;
        public static final int lang_empty_mobno = 2131689602;
        public static final int lang_enable_loc = 2131689603;
        public static final int lang_enable_loc_msg1 = 2131689604;
        public static final int lang_enable_loc_msg2 = 2131689605;
        public static final int lang_enable_loc_msg3 = 2131689606;
        public static final int lang_enter_reasn = 2131689607;
        public static final int lang_enter_txt = 2131689608;
        public static final int lang_far_msg = 2131689609;
        public static final int lang_fetching = 2131689610;
        public static final int lang_frm_library = 2131689611;
        public static final int lang_get_dir = 2131689612;
        public static final int lang_gps_err = 2131689613;
        public static final int lang_hi = 2131689614;
        public static final int lang_hi_disptchr = 2131689615;
        public static final int lang_hr = 2131689616;
        public static final int lang_hrs = 2131689617;
        public static final int lang_hrs_wrkd = 2131689618;
        public static final int lang_img = 2131689619;
        public static final int lang_in_prgss = 2131689620;
        public static final int lang_init_msg = 2131689621;
        public static final int lang_invalid_token = 2131689622;
        public static final int lang_join = 2131689623;
        public static final int lang_keep_safe = 2131689624;
        public static final int lang_km = 2131689625;
        public static final int lang_km_covrd = 2131689626;
        public static final int lang_kms = 2131689627;
        public static final int lang_min = 2131689628;
        public static final int lang_mins = 2131689629;
        public static final int lang_mob = 2131689630;
        public static final int lang_new = 2131689631;
        public static final int lang_no = 2131689632;
        public static final int lang_no_one = 2131689633;
        public static final int lang_no_order_msg = 2131689634;
        public static final int lang_no_task_msg = 2131689635;
        public static final int lang_no_thanks = 2131689636;
        public static final int lang_nointernetconectn = 2131689637;
        public static final int lang_note = 2131689638;
        public static final int lang_notes = 2131689639;
        public static final int lang_ok = 2131689640;
        public static final int lang_ontime = 2131689641;
        public static final int lang_open_settings = 2131689642;
        public static final int lang_order_no = 2131689643;
        public static final int lang_ords_cmpltd = 2131689644;
        public static final int lang_other = 2131689645;
        public static final int lang_out_of = 2131689646;
        public static final int lang_photo = 2131689647;
        public static final int lang_photos = 2131689648;
        public static final int lang_pickedup = 2131689649;
        public static final int lang_pickup = 2131689650;
        public static final int lang_pickups = 2131689651;
        public static final int lang_pls_input_token = 2131689652;
        public static final int lang_prm_dsclse_msg1 = 2131689653;
        public static final int lang_prm_dsclse_msg2 = 2131689654;
        public static final int lang_prm_dsclse_msg3 = 2131689655;
        public static final int lang_pushnotification_title = 2131689656;
        public static final int lang_reason_skip = 2131689657;
        public static final int lang_refresh = 2131689658;
        public static final int lang_remove = 2131689659;
        public static final int lang_restricted_permission = 2131689660;
        public static final int lang_resume = 2131689661;
        public static final int lang_route_cmpltd = 2131689662;
        public static final int lang_rson_skip = 2131689663;
        public static final int lang_say_hi = 2131689664;
        public static final int lang_schld = 2131689665;
        public static final int lang_see_on_map = 2131689666;
        public static final int lang_skip = 2131689667;
        public static final int lang_skip_order = 2131689668;
        public static final int lang_skipped = 2131689669;
        public static final int lang_skipped_at = 2131689670;
        public static final int lang_skipped_on = 2131689671;
        public static final int lang_slow_network = 2131689672;
        public static final int lang_slow_network_wt = 2131689673;
        public static final int lang_start_loc = 2131689674;
        public static final int lang_start_route = 2131689675;
        public static final int lang_started_at = 2131689676;
        public static final int lang_started_on = 2131689677;
        public static final int lang_stops = 2131689678;
        public static final int lang_takephoto = 2131689679;
        public static final int lang_tapHere = 2131689680;
        public static final int lang_task_del = 2131689681;
        public static final int lang_task_in_prgrss = 2131689682;
        public static final int lang_token = 2131689683;
        public static final int lang_track_loc_msg = 2131689684;
        public static final int lang_txt_dropoff = 2131689685;
        public static final int lang_txt_pickup = 2131689686;
        public static final int lang_update = 2131689687;
        public static final int lang_update_header = 2131689688;
        public static final int lang_updt_settings = 2131689689;
        public static final int lang_view_attchmnts = 2131689690;
        public static final int lang_weight = 2131689691;
        public static final int lang_wel_app = 2131689692;
        public static final int lang_woops = 2131689693;
        public static final int lang_wrkd = 2131689694;
        public static final int lang_wrng_add = 2131689695;
        public static final int lang_yes_procd = 2131689696;
        public static final int project_id = 2131689789;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131755015;
        public static final int AppTheme_NoActionBar = 2131755016;
        public static final int CustomTabLayout = 2131755283;
        public static final int DialogAnim = 2131755284;
        public static final int DialogTheme = 2131755285;
        public static final int MyTabTextAppearance = 2131755305;
        public static final int SwitchStyle = 2131755382;
        public static final int ThemeSemiTransparent = 2131755709;
        public static final int ThemeWithCorners = 2131755710;
        public static final int ThemeWithCorners_new = 2131755711;
        public static final int Theme_AVLDelivery = 2131755500;
        public static final int Theme_SemiTransparent = 2131755600;
        public static final int Theme_Transparent = 2131755601;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] SignatureView = {2130903252, 2130903904, 2130903905, 2130903906, 2130904246};
        public static final int SignatureView_clearOnDoubleClick = 0;
        public static final int SignatureView_penColor = 1;
        public static final int SignatureView_penMaxWidth = 2;
        public static final int SignatureView_penMinWidth = 3;
        public static final int SignatureView_velocityFilterWeight = 4;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int network_security_config = 2131886082;
        public static final int provider_paths = 2131886083;

        private xml() {
        }
    }
}
