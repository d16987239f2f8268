package de.elradex.knubbi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	
	/**
	 * Preferences (Settings).
	 */
    public static final class xml {
        public static final int preference_allg=0x7f0e0000;
        public static final int preference_copyright=0x7f0e0001;
        public static final int preference_headers=0x7f0e0002;
        public static final int preference_songplaying=0x7f0e0003;
        public static final int preference_workmodi=0x7f0e0004;
        public static final int preferences=0x7f0e0005;
    }
    
    /**
     * Styles of all parts.
     */
    public static final class style {
        public static final int KnubbiActionBar=0x7f0d0000;
        public static final int KnubbiActionBarLight=0x7f0d0001;
        public static final int NghbActionBar=0x7f0d0002;
        public static final int NghbTitleTextStyle=0x7f0d0003;
        public static final int PopupMenu=0x7f0d0004;
        public static final int PopupMenuGal=0x7f0d0005;
        public static final int PopupMenuLight=0x7f0d0006;
        public static final int PopupTextStyleLarge=0x7f0d0007;
        public static final int PopupTextStyleSmall=0x7f0d0008;
        public static final int TitleTextStyle=0x7f0d0009;
        public static final int TitleTextStyleLight=0x7f0d000a;
        public static final int galActionBar=0x7f0d000b;
        public static final int galMenuStyle=0x7f0d000c;
        public static final int galTheme=0x7f0d000d;
        public static final int galTitleTextStyle=0x7f0d000e;
        public static final int knubbiPrefTheme=0x7f0d000f;
        public static final int knubbiTheme=0x7f0d0010;
        public static final int mtglActionBar=0x7f0d0011;
        public static final int mtglMenuStyle=0x7f0d0012;
        public static final int mtglTheme=0x7f0d0013;
        public static final int mtglTitleTextStyle=0x7f0d0014;
        public static final int nghbTheme=0x7f0d0015;
    }
    
    /**
     * All strings - for all languages!
     */
    public static final class string {
        public static final int Verein=0x7f0c0000;
        public static final int Verein_kurz=0x7f0c0001;
        public static final int VorstandsBilder=0x7f0c0002;
        public static final int abstakt=0x7f0c0003;
        public static final int abstaktlang=0x7f0c0004;
        public static final int achtleer=0x7f0c0005;
        public static final int anzvers=0x7f0c0006;
        public static final int anzverslang=0x7f0c0007;
        public static final int app_name=0x7f0c0008;
        public static final int app_version=0x7f0c0009;
        public static final int atnextstart=0x7f0c000a;
        public static final int back=0x7f0c000b;
        public static final int bestend=0x7f0c000c;
        public static final int bestendlang=0x7f0c000d;
        public static final int calhasapi=0x7f0c000e;
        public static final int calhaslaunch=0x7f0c000f;
        public static final int cancel=0x7f0c0010;
        public static final int checked=0x7f0c0011;
        public static final int clubname=0x7f0c0012;
        public static final int clubrole=0x7f0c0013;
        public static final int copyright_csummary=0x7f0c0014;
        public static final int copyright_ctitle=0x7f0c0015;
        public static final int copyright_long=0x7f0c0016;
        public static final int copyright_middle=0x7f0c0017;
        public static final int copyright_short=0x7f0c0018;
        public static final int copyright_title=0x7f0c0019;
        public static final int datanopic=0x7f0c001a;
        public static final int debug=0x7f0c001b;
        public static final int debuglang=0x7f0c001c;
        public static final int delpicmes=0x7f0c001d;
        public static final int developer=0x7f0c001e;
        public static final int emailadress=0x7f0c001f;
        public static final int errconfurl=0x7f0c0020;
        public static final int errinsert=0x7f0c0021;
        public static final int errinstadv=0x7f0c0022;
        public static final int errintcert=0x7f0c0023;
        public static final int errintcertpath=0x7f0c0024;
        public static final int errintconn=0x7f0c0025;
        public static final int errintsslalgo=0x7f0c0026;
        public static final int errintwork=0x7f0c0027;
        public static final int errloadsetting=0x7f0c0028;
        public static final int errnonet=0x7f0c0029;
        public static final int error=0x7f0c002a;
        public static final int errwomess=0x7f0c002b;
        public static final int fontscale=0x7f0c002c;
        public static final int fontscalelang=0x7f0c002d;
        public static final int geheimbutton=0x7f0c002e;
        public static final int general_csummary=0x7f0c002f;
        public static final int general_ctitle=0x7f0c0030;
        public static final int hello=0x7f0c0031;
        public static final int initiator=0x7f0c0032;
        public static final int ist=0x7f0c0033;
        public static final int keywrd=0x7f0c0034;
        public static final int keywrdlang=0x7f0c0035;
        public static final int knubbi_base=0x7f0c0036;
        public static final int knubbi_feedPW=0x7f0c0037;
        public static final int knubbi_feedkeyw=0x7f0c0038;
        public static final int knubbi_feedkukcsv=0x7f0c0039;
        public static final int knubbi_feedmtglcsv=0x7f0c003a;
        public static final int knubbi_feednghbPics=0x7f0c003b;
        public static final int knubbi_feednghbTP=0x7f0c003c;
        public static final int knubbi_feednghbV=0x7f0c003d;
        public static final int knubbi_feedoffzcsv=0x7f0c003e;
        public static final int knubbi_feedpics=0x7f0c003f;
        public static final int knubbi_feedtermcsv=0x7f0c0040;
        public static final int knubbi_feedvorstcsv=0x7f0c0041;
        public static final int knubbiinfo=0x7f0c0042;
        public static final int kuk_subtitle=0x7f0c0043;
        public static final int kukliste=0x7f0c0044;
        public static final int ladmod=0x7f0c0045;
        public static final int ladmodlang=0x7f0c0046;
        public static final int loaderror=0x7f0c0047;
        public static final int loadkuklist=0x7f0c0048;
        public static final int loadnghblist=0x7f0c0049;
        public static final int loadoffzlist=0x7f0c004a;
        public static final int loadpwds=0x7f0c004b;
        public static final int loadtermlist=0x7f0c004c;
        public static final int loadvorstlist=0x7f0c004d;
        public static final int locmemerr=0x7f0c004e;
        public static final int lyroffset=0x7f0c004f;
        public static final int lyroffsetlang=0x7f0c0050;
        public static final int meannlebutton=0x7f0c0051;
        public static final int menu_gal=0x7f0c0052;
        public static final int menu_galdel=0x7f0c0053;
        public static final int menu_kuk=0x7f0c0054;
        public static final int menu_mtgl=0x7f0c0055;
        public static final int menu_nghb=0x7f0c0056;
        public static final int menu_offz=0x7f0c0057;
        public static final int menu_preferences=0x7f0c0058;
        public static final int menu_rnotes=0x7f0c0059;
        public static final int menu_sortc=0x7f0c005a;
        public static final int menu_sorte=0x7f0c005b;
        public static final int menu_sortn=0x7f0c005c;
        public static final int menu_sortr=0x7f0c005d;
        public static final int menu_sortt=0x7f0c005e;
        public static final int menu_sortv=0x7f0c005f;
        public static final int menu_termin=0x7f0c0060;
        public static final int menu_update=0x7f0c0061;
        public static final int menu_update_force=0x7f0c0062;
        public static final int menu_vorst=0x7f0c0063;
        public static final int message=0x7f0c0064;
        public static final int messwomess=0x7f0c0065;
        public static final int mitkwfrom=0x7f0c0066;
        public static final int modified=0x7f0c0067;
        public static final int mtglliste=0x7f0c0068;
        public static final int neighbour=0x7f0c0069;
        public static final int neighbours=0x7f0c006a;
        public static final int next=0x7f0c006b;
        public static final int nghbliste=0x7f0c006c;
        public static final int nghbpict=0x7f0c006d;
        public static final int no=0x7f0c006e;
        public static final int no_calendar=0x7f0c006f;
        public static final int no_calendar_avail=0x7f0c0070;
        public static final int nobitmap=0x7f0c0071;
        public static final int noclub=0x7f0c0072;
        public static final int noclubrole=0x7f0c0073;
        public static final int nonigela=0x7f0c0074;
        public static final int nopict=0x7f0c0075;
        public static final int offz_subtitle=0x7f0c0076;
        public static final int offzliste=0x7f0c0077;
        public static final int offzpict=0x7f0c0078;
        public static final int ok=0x7f0c0079;
        public static final int pending=0x7f0c007a;
        public static final int people_text=0x7f0c007b;
        public static final int people_title=0x7f0c007c;
        public static final int personname=0x7f0c007d;
        public static final int pictatdate0=0x7f0c007e;
        public static final int pictatdate1=0x7f0c007f;
        public static final int pictgetright=0x7f0c0080;
        public static final int pictintwarn=0x7f0c0081;
        public static final int pictisloading=0x7f0c0082;
        public static final int pictjustloaded=0x7f0c0083;
        public static final int pictnourl=0x7f0c0084;
        public static final int picttoday=0x7f0c0085;
        public static final int pictwitherr=0x7f0c0086;
        public static final int question=0x7f0c0087;
        public static final int questwomess=0x7f0c0088;
        public static final int quitmessage=0x7f0c0089;
        public static final int release_notes=0x7f0c008a;
        public static final int resfreeadv=0x7f0c008b;
        public static final int showlastupd=0x7f0c008c;
        public static final int songplaying_csummary=0x7f0c008d;
        public static final int songplaying_ctitle=0x7f0c008e;
        public static final int spezcode=0x7f0c008f;
        public static final int spezcodelang=0x7f0c0090;
        public static final int spuriousdialog=0x7f0c0091;
        public static final int telefonf=0x7f0c0092;
        public static final int telefonh=0x7f0c0093;
        public static final int termcalendarapi=0x7f0c0094;
        public static final int termcalendarapilang=0x7f0c0095;
        public static final int termcalendarcall=0x7f0c0096;
        public static final int termcalendarcalllang=0x7f0c0097;
        public static final int termcalendarduamess=0x7f0c0098;
        public static final int termin_subtitle=0x7f0c0099;
        public static final int termliste=0x7f0c009a;
        public static final int titleknubbiweb=0x7f0c009b;
        public static final int titlekuk=0x7f0c009c;
        public static final int titlelastupd=0x7f0c009d;
        public static final int toasterror=0x7f0c009e;
        public static final int toastnonet=0x7f0c009f;
        public static final int toastprev0=0x7f0c00a0;
        public static final int toastprev1=0x7f0c00a1;
        public static final int toastprevpict0=0x7f0c00a2;
        public static final int toastready0=0x7f0c00a3;
        public static final int toastready1=0x7f0c00a4;
        public static final int toastready2=0x7f0c00a5;
        public static final int toastreadypict0=0x7f0c00a6;
        public static final int toaststart=0x7f0c00a7;
        public static final int toaststartpict=0x7f0c00a8;
        public static final int trystoreddata=0x7f0c00a9;
        public static final int txteingetreten=0x7f0c00aa;
        public static final int txtnoking=0x7f0c00ab;
        public static final int txtnomtgl=0x7f0c00ac;
        public static final int txtnonghb=0x7f0c00ad;
        public static final int txtnooffz=0x7f0c00ae;
        public static final int txtnoterm=0x7f0c00af;
        public static final int txtnovorst=0x7f0c00b0;
        public static final int version_text=0x7f0c00b1;
        public static final int version_title=0x7f0c00b2;
        public static final int viacvs=0x7f0c00b3;
        public static final int viacvslang=0x7f0c00b4;
        public static final int vorst_subtitle=0x7f0c00b5;
        public static final int vorstliste=0x7f0c00b6;
        public static final int vorstpict=0x7f0c00b7;
        public static final int war=0x7f0c00b8;
        public static final int webdesigner=0x7f0c00b9;
        public static final int workmodi_csummary=0x7f0c00ba;
        public static final int workmodi_ctitle=0x7f0c00bb;
        public static final int yes=0x7f0c00bc;
    }
    
    /**
     * All raw files (sounds, lyrics, notes).
     */
    public static final class raw {
        public static final int drillinstructor=0x7f0b0000;
        public static final int knubbenlied=0x7f0b0001;
        public static final int knubbenlyrics=0x7f0b0002;
        public static final int leavingonajetplane=0x7f0b0003;
        public static final int leavingonajetplane_lyr=0x7f0b0004;
        public static final int nolyrics=0x7f0b0005;
        public static final int rnotes=0x7f0b0006;
        public static final int tomsmaennlein=0x7f0b0007;
        public static final int tomsmorgenwald=0x7f0b0008;
        public static final int walkintheblackforest=0x7f0b0009;
    }
    
    /**
     * All launcher icons.
     */
    public static final class mipmap {
        public static final int ic_launcher=0x7f0a0000;
        public static final int ic_launcher_round=0x7f0a0001;
    }
    
    /**
     * Menus for all 4 modules.
     */
    public static final class menu {
        public static final int galmenu=0x7f090000;
        public static final int knubbimenu=0x7f090001;
        public static final int mtglmenu=0x7f090002;
        public static final int nghbmenu=0x7f090003;
    }
    
    /**
     * All layouts for activities and list items.
     */
    public static final class layout {
        public static final int activity_knubbi_app=0x7f080000;
        public static final int galdetail=0x7f080001;
        public static final int galerieg=0x7f080002;
        public static final int galitem=0x7f080003;
        public static final int galitemg=0x7f080004;
        public static final int knubbiask=0x7f080005;
        public static final int knubbibuttonbar=0x7f080006;
        public static final int knubbibuttonswitcher=0x7f080007;
        public static final int knubbikukdetails=0x7f080008;
        public static final int knubbikukitem=0x7f080009;
        public static final int knubbilastupd=0x7f08000a;
        public static final int knubbilyricsbar=0x7f08000b;
        public static final int knubbimess=0x7f08000c;
        public static final int knubbimtgldetails=0x7f08000d;
        public static final int knubbimtglitem=0x7f08000e;
        public static final int knubbioffzdetails=0x7f08000f;
        public static final int knubbioffzitem=0x7f080010;
        public static final int knubbitermdetails=0x7f080011;
        public static final int knubbitermitem=0x7f080012;
        public static final int knubbititle=0x7f080013;
        public static final int knubbitoast=0x7f080014;
        public static final int knubbiviewswitcher=0x7f080015;
        public static final int knubbivorstdetails=0x7f080016;
        public static final int knubbivorstitem=0x7f080017;
        public static final int mtgl=0x7f080018;
        public static final int mtglbuttonbar=0x7f080019;
        public static final int mtglviewswitcher=0x7f08001a;
        public static final int nghb=0x7f08001b;
        public static final int nghbbuttonbar=0x7f08001c;
        public static final int nghbdetails=0x7f08001d;
        public static final int nghbitem=0x7f08001e;
        public static final int nghbtitle=0x7f08001f;
        public static final int nghbtoast=0x7f080020;
        public static final int nghbviewswitcher=0x7f080021;
    }
    
    /**
     * All hardcoded names (identifiers) for layouts, list items, widgets, fields.
     */
    public static final class id {
        public static final int bottomtotopshape=0x7f070000;
        public static final int colTextNameMtgl=0x7f070001;
        public static final int colTextRolleNghb=0x7f070002;
        public static final int colTextRolleOffz=0x7f070003;
        public static final int colTextRolleVorst=0x7f070004;
        public static final int colTextVNameMtgl=0x7f070005;
        public static final int colTextWerNghb=0x7f070006;
        public static final int colTextWerOffz=0x7f070007;
        public static final int colTextWerVorst=0x7f070008;
        public static final int galClubText=0x7f070009;
        public static final int galDetailDel=0x7f07000a;
        public static final int galDetailImage=0x7f07000b;
        public static final int galDetailLeave=0x7f07000c;
        public static final int galDetailText=0x7f07000d;
        public static final int galDetailUpd=0x7f07000e;
        public static final int galGridImage=0x7f07000f;
        public static final int galListImage=0x7f070010;
        public static final int galMenu=0x7f070011;
        public static final int galNameText=0x7f070012;
        public static final int galRoleText=0x7f070013;
        public static final int galTextlist=0x7f070014;
        public static final int galView=0x7f070015;
        public static final int galerieBild=0x7f070016;
        public static final int galerieGridView=0x7f070017;
        public static final int inthrumiddleshape=0x7f070018;
        public static final int intooutshape=0x7f070019;
        public static final int knubbenBild=0x7f07001a;
        public static final int knubbenButtonLeiste=0x7f07001b;
        public static final int knubbenLeft=0x7f07001c;
        public static final int knubbenListView=0x7f07001d;
        public static final int knubbenLyricsLeiste=0x7f07001e;
        public static final int knubbenMaennlein=0x7f07001f;
        public static final int knubbenPrepView=0x7f070020;
        public static final int knubbenRight=0x7f070021;
        public static final int knubbiAskView=0x7f070022;
        public static final int knubbiButtonSwitcher=0x7f070023;
        public static final int knubbiKuKDetailScroll=0x7f070024;
        public static final int knubbiKuKDetailsTextView=0x7f070025;
        public static final int knubbiLastUpdView=0x7f070026;
        public static final int knubbiLaufText=0x7f070027;
        public static final int knubbiLaufTextScroll=0x7f070028;
        public static final int knubbiLaufTitle=0x7f070029;
        public static final int knubbiMessageScroll=0x7f07002a;
        public static final int knubbiMessageView=0x7f07002b;
        public static final int knubbiNghbDetailLinear=0x7f07002c;
        public static final int knubbiNghbDetailScroll=0x7f07002d;
        public static final int knubbiOffzDetailLinear=0x7f07002e;
        public static final int knubbiOffzDetailScroll=0x7f07002f;
        public static final int knubbiOffzDetailsImage=0x7f070030;
        public static final int knubbiOffzDetailsImageInfo=0x7f070031;
        public static final int knubbiOffzDetailsTextView=0x7f070032;
        public static final int knubbiOkButton=0x7f070033;
        public static final int knubbiTermDetailScroll=0x7f070034;
        public static final int knubbiTermDetailsTextView=0x7f070035;
        public static final int knubbiToastView=0x7f070036;
        public static final int knubbiViewSwitcher=0x7f070037;
        public static final int knubbiVorstDetailLinear=0x7f070038;
        public static final int knubbiVorstDetailScroll=0x7f070039;
        public static final int knubbiVorstDetailsImage=0x7f07003a;
        public static final int knubbiVorstDetailsImageInfo=0x7f07003b;
        public static final int knubbiVorstDetailsTextView=0x7f07003c;
        public static final int knubbi_title_image=0x7f07003d;
        public static final int knubbi_title_text=0x7f07003e;
        public static final int knubbibackshape=0x7f07003f;
        public static final int knubbibigbuttonpressedshape=0x7f070040;
        public static final int knubbibigbuttonshape=0x7f070041;
        public static final int knubbibodyshape=0x7f070042;
        public static final int knubbibuttonpressedshape=0x7f070043;
        public static final int knubbibuttonshape=0x7f070044;
        public static final int knubbifehlershape=0x7f070045;
        public static final int knubbimessageshape=0x7f070046;
        public static final int knubbitoastshape=0x7f070047;
        public static final int lefttorightshape=0x7f070048;
        public static final int mainView=0x7f070049;
        public static final int mgtlName=0x7f07004a;
        public static final int mgtlViewSwitcher=0x7f07004b;
        public static final int mnu_gal=0x7f07004c;
        public static final int mnu_kundk=0x7f07004d;
        public static final int mnu_lastupd=0x7f07004e;
        public static final int mnu_mtgl=0x7f07004f;
        public static final int mnu_nghb=0x7f070050;
        public static final int mnu_offz=0x7f070051;
        public static final int mnu_prefs=0x7f070052;
        public static final int mnu_rnotes=0x7f070053;
        public static final int mnu_sortc=0x7f070054;
        public static final int mnu_sortn=0x7f070055;
        public static final int mnu_sortr=0x7f070056;
        public static final int mnu_sortt=0x7f070057;
        public static final int mnu_termin=0x7f070058;
        public static final int mnu_update=0x7f070059;
        public static final int mnu_updateforce=0x7f07005a;
        public static final int mnu_vorst=0x7f07005b;
        public static final int mtglBild=0x7f07005c;
        public static final int mtglButtonLeiste=0x7f07005d;
        public static final int mtglDetailsTextView=0x7f07005e;
        public static final int mtglLeft=0x7f07005f;
        public static final int mtglListView=0x7f070060;
        public static final int mtglName=0x7f070061;
        public static final int mtglPrepView=0x7f070062;
        public static final int mtglRight=0x7f070063;
        public static final int mtglmnu_gal=0x7f070064;
        public static final int mtglmnu_lastupd=0x7f070065;
        public static final int mtglmnu_prefs=0x7f070066;
        public static final int mtglmnu_sorte=0x7f070067;
        public static final int mtglmnu_sortn=0x7f070068;
        public static final int mtglmnu_sortv=0x7f070069;
        public static final int mtglmnu_update=0x7f07006a;
        public static final int mtglmnu_updateforce=0x7f07006b;
        public static final int nghbBild=0x7f07006c;
        public static final int nghbButtonLeiste=0x7f07006d;
        public static final int nghbDetailsImage=0x7f07006e;
        public static final int nghbDetailsImageInfo=0x7f07006f;
        public static final int nghbDetailsTextView=0x7f070070;
        public static final int nghbLeft=0x7f070071;
        public static final int nghbListView=0x7f070072;
        public static final int nghbPrepView=0x7f070073;
        public static final int nghbRight=0x7f070074;
        public static final int nghbToastView=0x7f070075;
        public static final int nghbVereinsname=0x7f070076;
        public static final int nghbViewSwitcher=0x7f070077;
        public static final int nghb_title_image=0x7f070078;
        public static final int nghb_title_text=0x7f070079;
        public static final int nghbmessageshape=0x7f07007a;
        public static final int nghbmnu_lastupd=0x7f07007b;
        public static final int nghbmnu_prefs=0x7f07007c;
        public static final int nghbmnu_update=0x7f07007d;
        public static final int nghbmnu_updateforce=0x7f07007e;
        public static final int outthrumiddleshape=0x7f07007f;
        public static final int outtoinshape=0x7f070080;
        public static final int righttoleftshape=0x7f070081;
        public static final int rowDate=0x7f070082;
        public static final int rowName=0x7f070083;
        public static final int rowShortText=0x7f070084;
        public static final int rowTitle=0x7f070085;
        public static final int rowYear=0x7f070086;
        public static final int toptobottomshape=0x7f070087;
    }
    
    /**
     * All drawables (images).
     */
    public static final class drawable {
        public static final int board=0x7f060001;
        public static final int bottomtotopshape=0x7f060002;
        public static final int gal=0x7f060003;
        public static final int galdel=0x7f060004;
        public static final int grid_color_selector=0x7f060005;
        public static final int ic_launcher_background=0x7f060006;
        public static final int ic_launcher_foreground=0x7f060007;
        public static final int inthrumiddleshape=0x7f060008;
        public static final int intooutshape=0x7f060009;
        public static final int knubbibackdrawable0=0x7f06000a;
        public static final int knubbibackdrawable1=0x7f06000b;
        public static final int knubbibackdrawable2=0x7f06000c;
        public static final int knubbibackdrawable3=0x7f06000d;
        public static final int knubbibigbuttonpressedshape=0x7f06000e;
        public static final int knubbibigbuttonshape=0x7f06000f;
        public static final int knubbibigbuttonstatelist=0x7f060010;
        public static final int knubbibodyshape=0x7f060011;
        public static final int knubbibuttonpressedshape=0x7f060012;
        public static final int knubbibuttonshape=0x7f060013;
        public static final int knubbibuttonstatelist=0x7f060014;
        public static final int knubbifehlershape=0x7f060015;
        public static final int knubbilogotrans=0x7f060016;
        public static final int knubbimessageshape=0x7f060017;
        public static final int knubbitoastshape=0x7f060018;
        public static final int kuk=0x7f060019;
        public static final int lastupd=0x7f06001a;
        public static final int lefttorightshape=0x7f06001b;
        public static final int mtgl=0x7f06001c;
        public static final int nghb=0x7f06001d;
        public static final int nghbmessageshape=0x7f06001e;
        public static final int nil=0x7f06001f;
        public static final int officers=0x7f060020;
        public static final int outthrumiddleshape=0x7f060021;
        public static final int outtoinshape=0x7f060022;
        public static final int peye40=0x7f060023;
        public static final int peye80=0x7f060024;
        public static final int picback0=0x7f060025;
        public static final int picback1=0x7f060026;
        public static final int picback2=0x7f060027;
        public static final int picback3=0x7f060028;
        public static final int prefs=0x7f060029;
        public static final int prefsgreen=0x7f06002a;
        public static final int righttoleftshape=0x7f06002b;
        public static final int rnotes=0x7f06002c;
        public static final int spezgreen=0x7f06002d;
        public static final int termine=0x7f06002e;
        public static final int toptobottomshape=0x7f06002f;
        public static final int update=0x7f060030;
        public static final int updateforce=0x7f060031;
        public static final int viola=0x7f060032;
    }
    
    /**
     * All dimensions.
     */
    public static final class dimen {
        public static final int big_text_size=0x7f050000;
        public static final int bigrounding=0x7f050001;
        public static final int button_margin=0x7f050002;
        public static final int elem_spacing=0x7f050003;
        public static final int knubbi_margin=0x7f050004;
        public static final int panel_margin=0x7f050005;
        public static final int pers_col_width=0x7f050006;
        public static final int pers_pic_height=0x7f050007;
        public static final int pers_pic_height2=0x7f050008;
        public static final int pers_pic_width=0x7f050009;
        public static final int pers_pic_width2=0x7f05000a;
        public static final int pers_text_width=0x7f05000b;
        public static final int rounding=0x7f05000c;
        public static final int stroke_width=0x7f05000d;
        public static final int text_padding=0x7f05000e;
        public static final int text_padding_between=0x7f05000f;
        public static final int text_size=0x7f050010;
        public static final int titlebar_size=0x7f050011;
        public static final int titlerounding=0x7f050012;
        public static final int top_button_margin=0x7f050013;
        public static final int vbig_text_size=0x7f050014;
    }
    
    /**
     * All colors.
     */
    public static final class color {
        public static final int knubbi_back=0x7f040000;
        public static final int knubbi_backop=0x7f040001;
        public static final int knubbi_button=0x7f040002;
        public static final int knubbi_color=0x7f040003;
        public static final int knubbi_dark=0x7f040004;
        public static final int knubbi_fehler=0x7f040005;
        public static final int knubbi_hell=0x7f040006;
        public static final int knubbi_high=0x7f040007;
        public static final int knubbi_lines=0x7f040008;
        public static final int knubbi_margin=0x7f040009;
        public static final int knubbi_meldung=0x7f04000a;
        public static final int knubbi_text=0x7f04000b;
        public static final int knubbi_thigh=0x7f04000c;
        public static final int knubbi_title=0x7f04000d;
        public static final int knubbi_toast=0x7f04000e;
        public static final int knubbi_toast_shape=0x7f04000f;
        public static final int nghb_text=0x7f040010;
    }
    
    /**
     * Two booleans to set up the action bar and the footer image.
     */
    public static final class bool {
        public static final int showAsAction=0x7f030000;
        public static final int showFooterImageWhenLandscape=0x7f030001;
    }
    
    /**
     * All arrays of e.g. options, values, media and lyrics.
     */
    public static final class array {
        public static final int At_keys=0x7f020000;
        public static final int At_values=0x7f020001;
        public static final int fontscale_factor_contents=0x7f020002;
        public static final int fontscale_factor_values=0x7f020003;
        public static final int knubbi_keys=0x7f020004;
        public static final int knubbi_values=0x7f020005;
        public static final int lyrics_resources=0x7f020006;
        public static final int media_resources=0x7f020007;
        public static final int nr_show_verses_contents=0x7f020008;
        public static final int nr_show_verses_values=0x7f020009;
        public static final int update_freq_options=0x7f02000a;
        public static final int update_freq_values=0x7f02000b;
    }
    
    /**
     * All animations.
     */
    public static final class anim {
        public static final int blend_in=0x7f010000;
        public static final int blend_out=0x7f010001;
        public static final int blsl_in_from_bottom=0x7f010002;
        public static final int blsl_in_from_top=0x7f010003;
        public static final int blsl_out_to_bottom=0x7f010004;
        public static final int blsl_out_to_top=0x7f010005;
        public static final int scale_in_from_left=0x7f010006;
        public static final int scale_in_from_right=0x7f010007;
        public static final int scale_out_to_left=0x7f010008;
        public static final int scale_out_to_right=0x7f010009;
        public static final int slide_in_from_left=0x7f01000a;
        public static final int slide_in_from_right=0x7f01000b;
        public static final int slide_out_to_left=0x7f01000c;
        public static final int slide_out_to_right=0x7f01000d;
        public static final int slsc_in_from_left=0x7f01000e;
        public static final int slsc_in_from_right=0x7f01000f;
        public static final int slsc_out_to_left=0x7f010010;
        public static final int slsc_out_to_right=0x7f010011;
    }
}
