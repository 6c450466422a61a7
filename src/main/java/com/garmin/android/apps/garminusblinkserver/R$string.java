/*
 * Holds integer constants in a class that cannot be instantiated, with names grouped under
 * define_int_ and define_license_ prefixes. The values form one unbroken sequence that rises by
 * one per constant in the order declared, and the names are in alphabetical order within each
 * group.
 */
package com.garmin.android.apps.garminusblinkserver;

public final class R$string {
    /**
     * The private constructor leaves the class usable only through its static members.
     */
    private R$string() {}

    /**
     * These are compile-time constants, so Java copies the values into every class that uses them.
     * After changing a value here, all users must be recompiled to see it.
     */
    public static final int define_AboutLibraries = 2131558477;
    public static final int define_AndroidIconics = 2131558478;
    public static final int define_fastadapter = 2131558479;
    public static final int define_int_ActionBarPullToRefresh = 2131558480;
    public static final int define_int_ActionBarSherlock = 2131558481;
    public static final int define_int_ActiveAndroid = 2131558482;
    public static final int define_int_AdjustableImageView = 2131558483;
    public static final int define_int_AndroidRandomColor = 2131558484;
    public static final int define_int_AndroidTimesSquare = 2131558485;
    public static final int define_int_AndroidViewPagerIndicator = 2131558486;
    public static final int define_int_AppCompat = 2131558487;
    public static final int define_int_Butterknife = 2131558488;
    public static final int define_int_CircleImageView = 2131558489;
    public static final int define_int_CircularImageView = 2131558490;
    public static final int define_int_ClansFloatingActionButton = 2131558491;
    public static final int define_int_Crashlytics = 2131558492;
    public static final int define_int_Crouton = 2131558493;
    public static final int define_int_Dagger = 2131558494;
    public static final int define_int_Dagger2 = 2131558495;
    public static final int define_int_ErrorView = 2131558496;
    public static final int define_int_Eventbus = 2131558497;
    public static final int define_int_FButton = 2131558498;
    public static final int define_int_Facebook = 2131558499;
    public static final int define_int_FloatingActionButton = 2131558500;
    public static final int define_int_GooglePlayServices = 2131558501;
    public static final int define_int_HoloGraphLibrary = 2131558502;
    public static final int define_int_Icepick = 2131558503;
    public static final int define_int_JavaAesCrypto = 2131558504;
    public static final int define_int_Jsoup = 2131558505;
    public static final int define_int_LeakCanary = 2131558506;
    public static final int define_int_LoganSquare = 2131558507;
    public static final int define_int_MarkView = 2131558508;
    public static final int define_int_MaterialRangeBar = 2131558509;
    public static final int define_int_MaterialishProgress = 2131558510;
    public static final int define_int_NanoTasks = 2131558511;
    public static final int define_int_NineOldAndroids = 2131558512;
    public static final int define_int_OkHttp = 2131558513;
    public static final int define_int_Otto = 2131558514;
    public static final int define_int_PagerSlidingTabStrip = 2131558515;
    public static final int define_int_Paper = 2131558516;
    public static final int define_int_Paralloid = 2131558517;
    public static final int define_int_Picasso = 2131558518;
    public static final int define_int_ProcessPhoenix = 2131558519;
    public static final int define_int_QuickReturn = 2131558520;
    public static final int define_int_Realm = 2131558521;
    public static final int define_int_RealmRecyclerView = 2131558522;
    public static final int define_int_RealmSearchView = 2131558523;
    public static final int define_int_RecyclerRenderers = 2131558524;
    public static final int define_int_Retrofit = 2131558525;
    public static final int define_int_RxBinding = 2131558526;
    public static final int define_int_ShowcaseView = 2131558527;
    public static final int define_int_SuperRecyclerView = 2131558528;
    public static final int define_int_SupportLibrary = 2131558529;
    public static final int define_int_Timber = 2131558530;
    public static final int define_int_Unsplash = 2131558531;
    public static final int define_int_WilliamChart = 2131558532;
    public static final int define_int_acra = 2131558533;
    public static final int define_int_ahbottomnavigation = 2131558534;
    public static final int define_int_alexei = 2131558535;
    public static final int define_int_androidBetterpickers = 2131558536;
    public static final int define_int_androidIconify = 2131558537;
    public static final int define_int_androidStyledDialogs = 2131558538;
    public static final int define_int_android_advancedrecyclerview = 2131558539;
    public static final int define_int_android_floating_action_button = 2131558540;
    public static final int define_int_android_gif_drawable = 2131558541;
    public static final int define_int_android_image_cropper = 2131558542;
    public static final int define_int_android_job = 2131558543;
    public static final int define_int_android_maps_utils = 2131558544;
    public static final int define_int_android_platlogo = 2131558545;
    public static final int define_int_android_textview_linkbuilder = 2131558546;
    public static final int define_int_android_upload_service = 2131558547;
    public static final int define_int_androidannotations = 2131558548;
    public static final int define_int_androidasyncservice = 2131558549;
    public static final int define_int_androidcountrypicker = 2131558550;
    public static final int define_int_androideasingfunctions = 2131558551;
    public static final int define_int_androidflowlayout = 2131558552;
    public static final int define_int_androidholocolorpicker = 2131558553;
    public static final int define_int_androidin_appbillingv3 = 2131558554;
    public static final int define_int_androidmaterialintroscreen = 2131558555;
    public static final int define_int_androidroundcornerprogressbar = 2131558556;
    public static final int define_int_androidslidinguppanel = 2131558557;
    public static final int define_int_androidswipelayout = 2131558558;
    public static final int define_int_androiduniversalimageloader = 2131558559;
    public static final int define_int_androidviewanimations = 2131558560;
    public static final int define_int_androidviewhover = 2131558561;
    public static final int define_int_anko = 2131558562;
    public static final int define_int_appcompat_v7 = 2131558563;
    public static final int define_int_appintro = 2131558564;
    public static final int define_int_assent = 2131558565;
    public static final int define_int_avatar_view = 2131558566;
    public static final int define_int_bottomsheet = 2131558567;
    public static final int define_int_bridge = 2131558568;
    public static final int define_int_caldroid = 2131558569;
    public static final int define_int_calligraphy = 2131558570;
    public static final int define_int_cardlibrary = 2131558571;
    public static final int define_int_cardsuiForAndroid = 2131558572;
    public static final int define_int_circleindicator = 2131558573;
    public static final int define_int_colorpickercollection = 2131558574;
    public static final int define_int_commonsio = 2131558575;
    public static final int define_int_commonslang3 = 2131558576;
    public static final int define_int_context_menu_android = 2131558577;
    public static final int define_int_customactivityoncrash = 2131558578;
    public static final int define_int_ddplist = 2131558579;
    public static final int define_int_design = 2131558580;
    public static final int define_int_discreteseekbar = 2131558581;
    public static final int define_int_dynamicrecyclerview = 2131558582;
    public static final int define_int_earl = 2131558583;
    public static final int define_int_easy_pref = 2131558584;
    public static final int define_int_easyandroidanimations = 2131558585;
    public static final int define_int_encryption = 2131558586;
    public static final int define_int_floatingsearchview = 2131558587;
    public static final int define_int_foursquareAndroidOauth = 2131558588;
    public static final int define_int_glide = 2131558589;
    public static final int define_int_gradle_retrolambda = 2131558590;
    public static final int define_int_greendao = 2131558591;
    public static final int define_int_gson = 2131558592;
    public static final int define_int_gsonjodatimeserialisers = 2131558593;
    public static final int define_int_guava = 2131558594;
    public static final int define_int_hawk = 2131558595;
    public static final int define_int_hellocharts = 2131558596;
    public static final int define_int_httpclient_android = 2131558597;
    public static final int define_int_intellijannotations = 2131558598;
    public static final int define_int_ion = 2131558599;
    public static final int define_int_jackson = 2131558600;
    public static final int define_int_jodaTime = 2131558601;
    public static final int define_int_jodatimeandroid = 2131558602;
    public static final int define_int_kotterknife = 2131558603;
    public static final int define_int_ldialogs = 2131558604;
    public static final int define_int_libphonenumber = 2131558605;
    public static final int define_int_magisterjava = 2131558606;
    public static final int define_int_material_tap_target_prompt = 2131558607;
    public static final int define_int_materialaboutlibrary = 2131558608;
    public static final int define_int_materialdesigndimens = 2131558609;
    public static final int define_int_materialdialogs = 2131558610;
    public static final int define_int_materialedittext = 2131558611;
    public static final int define_int_materialicons = 2131558612;
    public static final int define_int_materialmenu = 2131558613;
    public static final int define_int_mixpanelandroid = 2131558614;
    public static final int define_int_moshi = 2131558615;
    public static final int define_int_mpandroidchart = 2131558616;
    public static final int define_int_observablescrollview = 2131558617;
    public static final int define_int_okio = 2131558618;
    public static final int define_int_ollie = 2131558619;
    public static final int define_int_parallaxscroll = 2131558620;
    public static final int define_int_paymill = 2131558621;
    public static final int define_int_permissionsdispatcher = 2131558622;
    public static final int define_int_photoview = 2131558623;
    public static final int define_int_priorityjobqueue = 2131558624;
    public static final int define_int_qcircledesigntemplate = 2131558625;
    public static final int define_int_qslide = 2131558626;
    public static final int define_int_reactivenetwork = 2131558627;
    public static final int define_int_rebound = 2131558628;
    public static final int define_int_recyclerview_v7 = 2131558629;
    public static final int define_int_recyclerviewanimators = 2131558630;
    public static final int define_int_retrolambda = 2131558631;
    public static final int define_int_robotocalendarview = 2131558632;
    public static final int define_int_rxJavaAndroid = 2131558633;
    public static final int define_int_rxandroid = 2131558634;
    public static final int define_int_rxjava = 2131558635;
    public static final int define_int_rxlifecycle = 2131558636;
    public static final int define_int_seismic = 2131558637;
    public static final int define_int_side_menu_android = 2131558638;
    public static final int define_int_simpleratingview = 2131558639;
    public static final int define_int_smarttablayout = 2131558640;
    public static final int define_int_snackbar = 2131558641;
    public static final int define_int_sticky_headers_recyclerview = 2131558642;
    public static final int define_int_stickylistheaders = 2131558643;
    public static final int define_int_stream = 2131558644;
    public static final int define_int_sugarorm = 2131558645;
    public static final int define_int_support_annotations = 2131558646;
    public static final int define_int_support_v4 = 2131558647;
    public static final int define_int_swipemenulistview = 2131558648;
    public static final int define_int_systembartint = 2131558649;
    public static final int define_int_textdrawable = 2131558650;
    public static final int define_int_useravatarspack = 2131558651;
    public static final int define_int_volleyplus = 2131558652;
    /**
     * The define_license_ group continues the same sequence straight after the last define_int_
     * value, with no gap.
     */
    public static final int define_license_Apache_2_0 = 2131558653;
    public static final int define_license_SIL_OFL_1_1 = 2131558654;
    public static final int define_license_bsd_2 = 2131558655;
    public static final int define_license_bsd_3 = 2131558656;
    public static final int define_license_cc0_10 = 2131558657;
    public static final int define_license_cc30 = 2131558658;
    public static final int define_license_cc40 = 2131558659;
    public static final int define_license_lgpl_3_0 = 2131558660;
    public static final int define_license_mit = 2131558661;
}
