/*
 * Fetches and caches a per-device ad configuration and a list of backfill ad entries from a
 * server, and picks banner or interstitial entries for the game to show. The constructor first
 * loads the cached config or, if none exists, picks a default based on whether Build.DEVICE is in
 * bad_boards. It then starts a Looper worker thread whose first job loads the cached entries and
 * requests a fresh config and entry list. Each get() call posts a job onto that worker. The job
 * re-requests the entries at most once per exp_time seconds, rotates through them with a per-type
 * index, skips entries whose package is installed, downloads any missing images into the cache
 * directory and reports the result on RunnerActivity.ViewHandler. The static config and
 * ads_disabled are read through static accessors, while the entry list and rotation indexes are
 * touched only by jobs on the worker thread.
 */
package com.britezo.supermarket;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

/**
 * Lazily created singleton that owns the worker thread, the cache directory under the app cache
 * dir, and the parsed server data.
 */
class block_pool {
  /**
   * Log tag used by every Log call in this class.
   */
  public static String TAG = "yoyo";
  /**
   * Event kind passed to RunnerJNILib.CreateAsynEventWithDSMap with every config error or mismatch
   * map.
   */
  private static final int EVENT_OTHER_SOCIAL = 70;
  // #############################################################################################
  /// ADS_MANAGER
  // #############################################################################################
  static Lock _mutex = new ReentrantLock(true);

  /**
   * Created on first call to get() or r_init(); later calls reuse it.
   */
  static public block_pool pool;

  /**
   * Device names compared exactly and case-sensitively against Build.DEVICE by is_bad_board; a few
   * names appear more than once (for example "A10" and "Seoul"), which does not change the lookup
   * result.
   */
  public static String[] bad_boards = new String[] {
    "GT10K3IPS",
    "GT7007EQC",
    "DM_T901",
    "TG1016",
    "TG797",
    "TG996",
    "A731",
    "A731-H1",
    "A731-N1",
    "A731-N2",
    "A741",
    "A941",
    "ActionKids3_0",
    "ExcerG5_6",
    "Excer_P1",
    "Excer_T8",
    "Vortech3_0",
    "K749B",
    "A10",
    "A50",
    "C5",
    "CAMELEON_C5",
    "FAST7",
    "FAST73G",
    "PEARL_A4_Lite",
    "NEON",
    "One_Mundial",
    "PROTON_JADE_2_PRO",
    "SAPPHIRE_HDLT",
    "TitaniumColors",
    "TitaniumHD",
    "Fire",
    "ADVAN_X7_Pro",
    "Pr5747",
    "Sp5730",
    "TR3947",
    "TR7988",
    "Tr3946",
    "Tr4995",
    "7C08S",
    "AINOL_Q88X",
    "Q88",
    "7C08X",
    "Q88A_EEA",
    "FZ101",
    "FZ702",
    "FZ703",
    "MD1063",
    "Viva_C703",
    "GI-420",
    "OB-1021",
    "OB-728",
    "OB_627",
    "AM412",
    "TBQ-7321",
    "TBQ_10321",
    "ac101aswf",
    "ac101aswfv2",
    "ac57as3g",
    "ac70aswf",
    "ac80crwf",
    "act80w",
    "SophPad_X11",
    "GAPYOQ",
    "U1",
    "U1_MINI",
    "A750",
    "G10",
    "AST707G",
    "ASUS_T00J",
    "ASUS_X00ID",
    "P021",
    "S5T10IN",
    "S5T10INBT",
    "ST19071_EEA",
    "ST19101",
    "TB-701",
    "A5_AC11",
    "AZUMI_A5C",
    "Azumi_A45",
    "Azumi_A4PLUS_AC11",
    "Azumi_A4_AC12OM",
    "Azumi_A4_AC19",
    "Azumi_A4_AC25B",
    "Azumi_A4_AC27",
    "Azumi_A4_AC27B",
    "Azumi_A4_B",
    "Azumi_A4v",
    "Azumi_A57B",
    "Azumi_A5B_BD",
    "Azumi_A5_AC15",
    "Azumi_AKANE",
    "Azumi_IKU_A55",
    "Azumi_M5",
    "Destiny",
    "X80-EEA",
    "BE_fr",
    "BlackTab7_3G_V2",
    "KidsTAB7",
    "LaserTAB10",
    "Bmobile_AX684A",
    "Bmobile_AX687",
    "Bmobile_AX687_MV03",
    "Bmobile_AX688",
    "Bmobile_AX715",
    "Bmobile_AX824A",
    "Bmobile_AX824PLUS_MV03",
    "Bmobile_AX824Plus_MV15",
    "Bmobile_AX824_MV03",
    "Bmobile_AX960_MV03",
    "Bmobile_AX960_MV15",
    "Bmobile_B50_1",
    "BQru-1020L",
    "BQru-1045G_2019",
    "BQru-1081G_2019",
    "BQru-1082G_2019",
    "BQru-1083G_2019",
    "BQru-4001G",
    "BQru-4030G",
    "BQru-5002G",
    "BQru-5011G",
    "BQru-5016G",
    "BQru-5518G",
    "BQru-5740G_7731",
    "BQru-6030G_7731",
    "BQru-6631G",
    "BQru-7000G_2020",
    "BQru-7038G",
    "BQru-7040G",
    "BQru-7040G_2020",
    "BQru-7082G_2019",
    "BQru-7082G_2020",
    "BQru-7083G_Plus",
    "BQru-7098G",
    "BQru-7098G_2020",
    "BTPC-1027QC3G",
    "BTPC-801QC",
    "Bangho_AERO7",
    "Base_7_2_Quad",
    "M7042F",
    "M7133",
    "M7133E3",
    "M755",
    "BTAB-7Q2",
    "Bird_F07",
    "Bird_F15",
    "Bird_S1",
    "Bird_X6",
    "B8506",
    "BS7",
    "BS7-3G",
    "BS7-BUTTERFLY",
    "BS7-KIDS",
    "BS9",
    "Blaupunkt_SF02",
    "Discovery_A10_302",
    "A30",
    "A350",
    "A350A",
    "A380",
    "A390",
    "C004",
    "C014",
    "C050",
    "C070",
    "C090EQ",
    "C110",
    "C111",
    "C130EQ",
    "C210",
    "C230EQ",
    "D10",
    "E20",
    "E_100",
    "S850U",
    "S970EQ",
    "MID1016BT001",
    "Bluslate8",
    "N1_552_Skyline",
    "BUB6R-3T",
    "Bubblegum",
    "BTOUCH7_PLUS",
    "NOATAB",
    "g-mee1",
    "CE10402-16",
    "CE10412-26",
    "HS29779-18",
    "SL-TAB07116",
    "SL-TAB10232",
    "Neo_4",
    "Neo_4_Plus",
    "C55_Pro",
    "CORN_R10",
    "Corn_Star8",
    "Star7_3G",
    "Star8_3G",
    "C10G",
    "A7008",
    "Hero_SE3",
    "M75TG",
    "M77XG",
    "CT1085_32GB",
    "q7",
    "M40",
    "Flare_J2_Max",
    "Flare_J3_Max",
    "Flare_J3_mini",
    "Flare_J3s",
    "Flare_S7_Mini",
    "Flare_Y3_Pro",
    "Flare_Y3_mini",
    "Fusion_Aura_3s",
    "Superion_S2",
    "Superion_S2_Plus",
    "DVI37BT",
    "Go_Connect_Lite_2",
    "Go_SP_2",
    "POS",
    "CTB761",
    "P40_Pride_1",
    "P52_Pride5C",
    "Pride_1A",
    "C-708",
    "Concord_RANGE_HS",
    "Concord_Range_S9",
    "Plus-7_C777",
    "Plus-9_C778",
    "Plus_M19_C779",
    "Griffe_T8",
    "TB718",
    "CONTIXO-V8",
    "CONTIXO-V9",
    "K101",
    "K4",
    "V80",
    "V90",
    "CRTB7001",
    "CTB1016G",
    "Ctroniq_Snook_W10",
    "Ctroniq_Snook_W70",
    "K9",
    "SNOOK-X75",
    "A240",
    "B31",
    "B38",
    "BS160",
    "H270",
    "H370",
    "L210",
    "L270",
    "L370i",
    "M170",
    "N370",
    "N470",
    "P410",
    "S170i",
    "S180",
    "S180i",
    "S270i",
    "S370",
    "S470",
    "S570",
    "S670",
    "S770",
    "VA110",
    "VA170",
    "VA210",
    "DG101TBIPS",
    "DG7TBIPSBT",
    "DG7TBIPSG",
    "DG7TBIPSPA",
    "Tablet_DL_3721",
    "Tablet_DL_3722",
    "Tablet_DL_3723",
    "Tablet_DL_3724",
    "Tablet_DL_3725",
    "Dbook_110",
    "Dslide1013QC_v2",
    "Dslide113_V2",
    "Dslide714_v2",
    "Dslide716",
    "Dslide_113",
    "MAXX_05",
    "D1018",
    "D718",
    "DT0702W08",
    "DT0705W08",
    "DT0706W08",
    "SCQ-50001G",
    "TAQ-104A",
    "TAQ-703A",
    "TAQ10",
    "TAQ102",
    "TAQ70",
    "TAQ90",
    "TIQ-10",
    "TIQ102",
    "TIQ104",
    "A1046DRI",
    "DIB100",
    "DIM100",
    "EVERPAD",
    "Kova_2_PCB-T731",
    "CS8205PG",
    "LT4049PG",
    "PS1201PG",
    "PS1213PG",
    "PS7210PG",
    "PS8212PG",
    "TS1215PG",
    "TS1220PG",
    "TS1221PL",
    "TS7198PG",
    "TS7203RW",
    "TS7222PG",
    "TS8211PG",
    "TT7223PG",
    "DX_TA7001",
    "DX_TASL83",
    "DX_TA_SL83",
    "Frozen_G9",
    "Princess_G9",
    "BMF00001",
    "DC_COMICS",
    "FROZEN",
    "MARVEL",
    "Toy_story",
    "U503",
    "M7",
    "NotePad_Y80",
    "NotepadGo801",
    "Notepad_Go_801",
    "S10M",
    "S10M_EEA",
    "X7",
    "Y80",
    "Y88X_PRO",
    "Y88X__PLUS",
    "BDL0948",
    "ENIE_E2",
    "K406",
    "K501",
    "K501_Plus",
    "K503",
    "K503S",
    "K504",
    "K510",
    "K511",
    "K545",
    "K546",
    "EX7SL4",
    "EX7W1",
    "EX7W1S",
    "Wave_i007Kids",
    "Wave_i007T",
    "wave-i007w",
    "LOL_775",
    "EGQ236BD",
    "EGQ238BD",
    "EGQ239BD",
    "EGQ375",
    "FunTab4",
    "PBSKD7200",
    "PBSKD7001",
    "ENT1529I20",
    "ENT15QF220",
    "ENT75QF620",
    "MID7399",
    "MID7399_BM",
    "MID7399_HP",
    "MID7399_SD",
    "MID7399_WW",
    "Fine_7B",
    "HappyKids",
    "Evertek_M10_Pro",
    "M10",
    "M10_Nano",
    "M20",
    "M20_Mini",
    "V5",
    "V5_Nano",
    "EV-A-101-1",
    "EV-A-101-3",
    "EV-A-116-1",
    "EV-A-81-7-1",
    "EV-A-81-8-1",
    "EV-A-81-8-2",
    "SMY_M07R7",
    "EGL1529I",
    "EGL15QF6",
    "EGLM103",
    "EGLMW1528I",
    "R726",
    "FLEET_7",
    "Famous_5",
    "Famous_5Plus",
    "Famous_TAB_10",
    "A4001_Plus_2019",
    "A5003",
    "A5003_512",
    "Fero_Vibe",
    "LifeGeo",
    "LifeJet",
    "LifeZen",
    "FR-CK718",
    "F704Bv2",
    "F704Bv2_EEA",
    "T099",
    "FXT113R",
    "FXTK13R",
    "ROBI",
    "C3",
    "C9",
    "F1",
    "F10",
    "F2",
    "G5",
    "G9",
    "P2000",
    "Q2",
    "Q4",
    "Q5",
    "Q69",
    "S10",
    "Gpad701",
    "GTKIDS7",
    "YC-3135D",
    "E101GCM",
    "MGTABX",
    "GWAT10_1",
    "GWAT8_1",
    "GEANT_T1",
    "Feel_7013N",
    "Feel_8002N",
    "Space",
    "A7_3G",
    "A7_SLIM",
    "A7_WF",
    "AXIS7_LED",
    "AXIS7_SLIM",
    "GTA7WF",
    "GTAB718",
    "GTABKIDS",
    "GTABPND",
    "GTKIDS7A",
    "GTKIDS7B",
    "GTKIDS7R",
    "GTKIDS7V",
    "GTKIDS7V8",
    "GTPND7",
    "GTVR10S",
    "TREO_TAB8G",
    "VECTOR_SLIM",
    "VECTOR_SLIM2",
    "Vector_3G",
    "Venus7",
    "CS790Pro",
    "DX768Pro",
    "GO404",
    "GO_SMART",
    "TQ31010MO",
    "Team_7",
    "GT10-B16",
    "GT7-B16",
    "Zebra",
    "GTB_106",
    "K701",
    "W710",
    "V2",
    "T700B",
    "TK718",
    "HMR5012",
    "HDT-7433X",
    "HDT-9433X",
    "HDT_7433H_PLUS",
    "HAEHNE_M7",
    "ELT0706H",
    "HS7731ESP",
    "ALFA_10RC",
    "ALFA_10RX",
    "ALFA_7MRC",
    "ALFA_7RC",
    "ALFA_8RC",
    "ALFA_8RX",
    "HT_7RT",
    "MR768",
    "MZ10863",
    "1001-G_Go",
    "705-G_Go",
    "HOW_HT_705_G_PLUS",
    "HT-705XS",
    "HT705",
    "HT705GO-01",
    "HWAUM-Q",
    "HWBG2",
    "HWBLN-H",
    "HWDRA-MG",
    "HWH1711-Q",
    "HWLDN-Q",
    "HWMHA",
    "HWTRT-Q",
    "HWVNS-H",
    "hwbg2",
    "DZIRE",
    "INFINITY",
    "Rush_Plus",
    "SAGE",
    "Slam",
    "Storm",
    "Touch",
    "ST-810",
    "VULKANO",
    "E465GO",
    "E475",
    "E553",
    "E602",
    "E603",
    "H25568K",
    "HT0703W08",
    "HT0705W08",
    "HT0802W16",
    "HT1003W16",
    "HT1004X16",
    "HY_BDL163G_001_EEA",
    "Koral_10WB1",
    "Koral_10X3",
    "Koral_7W4X",
    "INOI_2_Lite_2021",
    "INOI_5_Lite_2021",
    "MID106-3G",
    "KT9-70RA",
    "Kids",
    "IX1011",
    "IX701",
    "Tab4you_6",
    "IK-1028",
    "IK-787",
    "A10",
    "A6",
    "IKU_T_max",
    "T4",
    "Y2",
    "Y3",
    "Infinix-X623",
    "F102",
    "F106_Plus",
    "F702",
    "Superb",
    "MAX5",
    "MEGA7",
    "Opal4S",
    "WePad",
    "T7044NP",
    "SP542",
    "TZ08",
    "TZ151",
    "TZ711",
    "TZ712",
    "TZ716",
    "TZ722",
    "TZ727",
    "TZ757",
    "Itel-W7001",
    "itel-A14",
    "itel-A14S",
    "itel-A16",
    "itel-A16-BD",
    "itel-A16-Plus",
    "itel-A16-Plus-BD",
    "itel-A16S",
    "itel-W4002",
    "itel-W4003",
    "itel-W5001P",
    "itel-W5002",
    "itel-W5004",
    "itel-W5005",
    "itel-W5005P",
    "itel-W5008",
    "itel-W5503",
    "itel-W5504",
    "itel-W5505",
    "itel-W6001",
    "itel-W6002",
    "itel-W6002E",
    "itel-W6003",
    "itel-W6004",
    "itel-W6004P",
    "itel-W6501",
    "itel-W6502",
    "itel-W6503",
    "TPC-G1010_EEA",
    "TPC-G109",
    "JUSYEA_J3",
    "JVL070TAB812BLK",
    "JVL101TAB811BLK",
    "P2000",
    "RobotPad-A1",
    "RobotPad-A1_EEA",
    "Senwa_S471",
    "Neon",
    "TAB_ALPHA",
    "KEMP1HEAD",
    "ZKEMPLER",
    "KM7012BK",
    "SP5",
    "TE1011",
    "TP701",
    "K4m",
    "K5b",
    "K5c",
    "K5d",
    "K6b",
    "KANJI-AC05",
    "KJAC05",
    "KJ_ALFARK",
    "KJ_OB02",
    "KJ_OB03",
    "KJ_YUBI",
    "KJ_YU_BI",
    "A545",
    "KI-R10",
    "KI-R10S",
    "KI-R7",
    "E61Pro",
    "K7",
    "O61",
    "Kinstone_SA070",
    "MID1021",
    "MID1028",
    "MID1036",
    "S5_CRISTAL",
    "X4_CRISTAL",
    "X4_Plus",
    "KL1018",
    "KL3669_EEA",
    "KL4889B",
    "KL4890",
    "KL4891",
    "KL4898",
    "KL4898_A50",
    "KL6889B",
    "KL7590",
    "KL7591",
    "KL8889",
    "KL9878",
    "KL988HPC",
    "KLI747",
    "KLI750",
    "KL_6888",
    "V356B",
    "Kodak_KD50",
    "CITY55",
    "KIDS_FIVE",
    "KRONO_776PLUS",
    "m1v",
    "m253",
    "K3102_W",
    "K3102_WIFI",
    "L108MR",
    "LP_T70",
    "LW688",
    "ILIUM_PADE7V10",
    "ILIUM_PADE7V11",
    "IliumPad_RX10",
    "IliumPad_RX7",
    "IliumPad_RX8",
    "Ilium_M7s",
    "Ilium_X220",
    "X120C",
    "X230",
    "X230A",
    "X240",
    "X530",
    "X540",
    "X550",
    "ilium_PADE10",
    "MID_1085",
    "MID_1089IPS",
    "MID_785",
    "MID_789",
    "AF9030",
    "LH9810",
    "LN9820",
    "T71WW",
    "iris50c",
    "iris51",
    "Alphatel_T1",
    "LP_Spectrum_S2",
    "A390",
    "A6020l36",
    "S2",
    "X104F",
    "scx35_sp7731gea_taichi",
    "seoul",
    "LETAB731",
    "Supernova_i216",
    "K2s",
    "K6",
    "MFC148FR",
    "MFC513FR",
    "MFC514",
    "MFS100",
    "F_10XHD",
    "F_10XIPS",
    "F_7HD4CORE",
    "LOGIC_X40",
    "LOGIC_X57A",
    "T3G",
    "X55G",
    "CT1080",
    "CT730",
    "LOGIKIDS5",
    "LOGIKIDS5ED",
    "LT1012211F",
    "LaTab106",
    "LaTab109HD",
    "La_Tab_105",
    "La_Tab_105_P",
    "La_Tab_105_P_Rev2",
    "La_Tab_107",
    "La_Tab_113",
    "La_Tab_114",
    "La_Tab_114_Rev2",
    "La_Tab_115",
    "La_Tab_123HD",
    "La_Tab_124_HD",
    "La_Tab_124_HD_Plus",
    "La_Tab_292",
    "La_Tab_72",
    "La_Tab_73",
    "La_Tab_74",
    "La_Tab_74_Rev2_EEA",
    "La_Tab_90",
    "La_Tab_Stand",
    "Le_Smooth",
    "Logikids_3",
    "Logikids_6",
    "M_BOT_TAB_10",
    "M_bot_tab_71",
    "MbotTab103",
    "logikids4",
    "SSB700T",
    "MIDM_737",
    "MB4",
    "MB4_WIFI",
    "MB5_WIFI",
    "MB8715",
    "MB8717",
    "MLAB_KIDS_PLUS",
    "MLAB_TABLET_KID",
    "iQ8225",
    "iQME100",
    "F4501",
    "TAB-S1",
    "MTN_S750",
    "MT3",
    "TAB-714",
    "TAB-746",
    "iQR704",
    "MARVIE-CT4",
    "Mascom_S750",
    "Masstel_X3",
    "Masstel_X5",
    "Maxon_MX50",
    "Nitro_4X",
    "Nitro_5R",
    "Panda_7",
    "TAB-9G",
    "MTAB32_EEA",
    "meanIT-X10",
    "meanIT_K7",
    "M17QF6_3G",
    "lifetab_p831x",
    "Mengaltab_Echague_anzatech",
    "MI86",
    "S61",
    "ASTRO",
    "BEAM",
    "BERRY1",
    "BERRY_2",
    "BLINK",
    "EGO",
    "FAME",
    "FAME_DS",
    "FENDY_DS",
    "GLO",
    "HERO",
    "HERO_DS",
    "Legend",
    "PULSE_1",
    "R1PLUS_1",
    "R7_1",
    "RIO_BN",
    "RIO_RW",
    "RIO_SS",
    "RIO_ZAM",
    "RUBY",
    "SWITCH1",
    "TANGO_LITE",
    "TRENDY_LITE",
    "Titan_1",
    "ULTRA",
    "V4",
    "VENUS_G",
    "X1",
    "X4",
    "Monsterpad7",
    "falcon_umts",
    "osprey_uds",
    "pettyl",
    "thea_umtsds",
    "titan_udstv",
    "titan_umts",
    "titan_umtsds",
    "A85",
    "A87",
    "M8416",
    "M8423",
    "Movitel_M8414",
    "Movitel_M8601",
    "LEGEND_EZ",
    "LEGEND_R",
    "LEGEND_R_PLUS",
    "MPQC10",
    "ML-JI07-M7S-LITE",
    "ML-JI08-M7S-PLUS",
    "ML-JI09-M9S-GO",
    "ML-JI22-M7SQC_Plus",
    "ML-SO06-M7S-LITE-KIDPAD",
    "ML-SO06-M7sLite",
    "ML-SO07-M7S-PLUS",
    "ML-TI-MS40G",
    "ML_JI1C_M7S_PLUS",
    "ML_JI29_M9S_GO",
    "ML_JI37_M7S_LITE",
    "ML_SO0A_M10A_Lite",
    "Multilaser_E",
    "Multilaser_E_Lite",
    "Multilaser_F",
    "OBASMART_3",
    "Fusion5_F803B",
    "myA11i",
    "myA15",
    "myA17",
    "myA18",
    "myA1_Lite",
    "myA1_Plus",
    "myG1",
    "myNX1",
    "myP1",
    "myT6_DTV",
    "myWX1_Lite",
    "myXI1",
    "CANDY2",
    "NAS-400",
    "NAS-503",
    "M002Q-2",
    "NQT-1013GIQ",
    "NQT-73GIQ",
    "NQT-7W",
    "MW75QF6",
    "UMBRA",
    "Pad_10",
    "Pure_Micro",
    "Vision_Tab_10",
    "Vision_Tab_7",
    "NID-1050",
    "NID1009",
    "NID7019",
    "NID9009",
    "NID_1020",
    "NID_1055",
    "NID_7020",
    "NID_7055",
    "M002K-2",
    "M002N",
    "M002N-3T",
    "A5",
    "Neostra-R7",
    "ViewPad-Kids-7A",
    "T18",
    "Newsday_A1",
    "GO7BSC",
    "A200",
    "T7A6INC",
    "ES2_sprout",
    "RHD",
    "RKU",
    "NT-P70",
    "NT-S10",
    "PS8",
    "M5",
    "M6",
    "AT101-1118",
    "SmartJX",
    "Beeta_4_0",
    "Sigma_4_0",
    "CPH1853",
    "MouveTab7WIFI",
    "Livecore7032",
    "OV-Qualcore-1023-3G",
    "OV-Qualcore-7023-3G",
    "Kova-PCB-T730",
    "PH4003GO",
    "K726",
    "PB101",
    "T1000",
    "SMY-17-M07R6",
    "ETBA0604",
    "PR7RKTNF",
    "PHILCO_TP7A6",
    "PTB7PA",
    "PTB7QSG_3G",
    "TP7A4BB",
    "TP7A4N",
    "TLE732",
    "Piranha8032",
    "Earth",
    "Z518",
    "Z711",
    "Z712",
    "BDLE716_EEA",
    "BDLT107",
    "MID1048PHE",
    "MID1095PR001",
    "MID1264",
    "MIDB1048PHE",
    "MIDI109PDE",
    "MIDI163PDE",
    "MIDI70WPDE",
    "MIDS185PR",
    "MIDS2410PR001",
    "Mobility3G",
    "POMDTB002",
    "POMDTB005",
    "midcb232pr",
    "S512",
    "S532",
    "T770",
    "DRN",
    "TAB-7001-16G",
    "TAB-7293-16G",
    "HMR5510",
    "PREMIO_S50",
    "Premio",
    "S53",
    "S83",
    "CD10A7G",
    "CD80A5G",
    "HP70A1W",
    "HP70A2G",
    "HP70A7G",
    "IN39B3G",
    "JR10A1W",
    "TC70A1G",
    "TL50B9G",
    "TL52B7G",
    "K7",
    "L8",
    "L8_EEA",
    "M10_PRO",
    "M10_PRO_EEA",
    "P7",
    "P7PRO",
    "P7PRO_EEA",
    "P7_EEA",
    "T1700Q",
    "T1800Q_Plus",
    "T7014Q_Plus",
    "T9120",
    "PLT1074G",
    "PLT7774G",
    "PLT9774G",
    "Punos_10",
    "Punos_7",
    "Fire",
    "GLi_2020",
    "GLi_Lite",
    "Mark_5",
    "QMobile_XLi",
    "QSmart_Grande",
    "V2_2018",
    "i5i_2018",
    "i5i_2019",
    "i6_Metal_2018",
    "i7i_2020",
    "i8i_2019",
    "KID15",
    "KIDS01",
    "M002KID-15",
    "T1mini",
    "V5",
    "V5_Plus",
    "P6",
    "Q7_Tablet",
    "THOR",
    "Q9T9IN",
    "QT19071",
    "QT19101",
    "QT19101B",
    "QT19101K_116_EEA",
    "GLi",
    "QSmart_i5i_2019",
    "QSmart_i6i_2020",
    "Smart_HD_Pro",
    "i10_2019",
    "i10_2020",
    "i4i",
    "RC7T3G19",
    "RC7T3G21",
    "RCT6973W43R",
    "R7MAX",
    "MX101M2",
    "redway_7",
    "M10S",
    "M7Go_2019",
    "M7S",
    "M8_Go",
    "Quartzo_UP",
    "RQ-712",
    "RQ-713S",
    "Wise_Tab",
    "Wise_Tech_Wifi",
    "GO3C",
    "GO3C_Plus",
    "M5855",
    "SMB8112BK",
    "SPC_SMART_PLUS",
    "BLOCK_3",
    "BLOCK_3_mini",
    "BLOCK_MINI",
    "ST-919975",
    "ST-922081",
    "ST-922098",
    "SC-2109",
    "SC-2110",
    "SC-4317BT",
    "SC-774KT",
    "SC4009DL",
    "SC_1010JBBT",
    "SC_4317BT",
    "SC_774KT",
    "TAB7091",
    "Neon_Storm",
    "coreprimeltedtv",
    "degaswifi",
    "fortuna3g",
    "fortuna3gdtv",
    "fortunalte",
    "grandpplte",
    "j23g",
    "j3x3g",
    "j4corelte",
    "j5xnlte",
    "j6lte",
    "j7elte",
    "TWIFI-04",
    "TWIFI-06",
    "TWIFI-07",
    "TS10A1",
    "TS7A1",
    "SAN-8487",
    "T856G",
    "Senseit",
    "S40E_Claro_CO",
    "S40E_Claro_EC",
    "Senwa_LS5018",
    "H1s",
    "PLATINUM_VIEW2",
    "Platinum_B4",
    "Platinum_B4P",
    "Platinum_C4",
    "Platinum_D5_CA",
    "Sky_Vision2",
    "SK3401",
    "ST7150",
    "ST7150-19",
    "ST7160",
    "ST8200",
    "Atractivo",
    "MR_POTATO_HEAD",
    "PLAY_DOH",
    "SSmooth_S2_Advance",
    "T8116",
    "PT0719A",
    "PT1019A",
    "ES721",
    "WebPad1004",
    "WebPad7007",
    "WebPad_1003",
    "P7100",
    "S8-RK3368",
    "SoyMomo_Lite_V1",
    "AM801",
    "PLAY_GO",
    "STARPLUS7",
    "221",
    "Stylo_Viva",
    "TAB2",
    "TARISTAB2",
    "TARISTAB3",
    "TARISTAB4",
    "Tab2",
    "SN10016",
    "SN7016",
    "TAB781",
    "K7_KIDS",
    "S7G",
    "Senwa_S55E",
    "Z7",
    "Z9",
    "E90",
    "R40",
    "SYMPHONY_S501",
    "V128",
    "V141",
    "V94",
    "V98",
    "V99",
    "V99plus",
    "i12",
    "i18",
    "i30",
    "TAG-TABKIDS",
    "T7K-PLUS",
    "Seoul",
    "Curie",
    "Seoul",
    "GPAD702",
    "KIDS09",
    "KIDS709",
    "Q738",
    "Tab-PLAY125",
    "MID169",
    "MID225",
    "1016S",
    "1032",
    "816",
    "816x",
    "GamePad",
    "TechPad_10Z",
    "TechPad_716",
    "TechPad_9x",
    "Techpad_Kids_7",
    "Techpad_i700",
    "i700",
    "TECHR720W",
    "P10SE_EEA",
    "P10SE_ROW",
    "P80h_EEA",
    "P80h_KR",
    "P80h_ROW",
    "TECNO-BC2c",
    "TECNO-SA2S",
    "TECNO-SA7S",
    "TECNO-SC7S",
    "TEL-1013GIQA",
    "TEL-73GIQA",
    "TF5X",
    "TP-MDM107",
    "Telemor_T8408",
    "HERO10RK_EEA",
    "TEO10",
    "TEO10A1BK32",
    "TEO7RK",
    "TIS001C",
    "V500",
    "770N",
    "TM-MID1010",
    "T255",
    "KID-Tab-7-S03_EEA",
    "TTfone_TT20",
    "X701",
    "astar-y3",
    "Monsterpad_3G",
    "Princess",
    "Princess_3G",
    "TurbokidsP",
    "TurbokidsS5",
    "Turbokids_Star",
    "S5",
    "Turbopad1016NEW",
    "D10",
    "D7PRO",
    "UC_TK03",
    "7A_Plus",
    "8A_Plus_eea",
    "UNONU_U4001",
    "UNONU_W57A",
    "UT3G",
    "W55G",
    "S12_classic",
    "S7-classic",
    "E10",
    "N10",
    "N7",
    "N8",
    "TAB0001NG",
    "S7",
    "S7_EEA",
    "S8",
    "S8_EEA",
    "VANKYO_S8",
    "VANKYO_S8_EEA",
    "Vankyo_S10_EEA",
    "Z1",
    "Z1_EEA",
    "Z4",
    "Z4_EEA",
    "Vega_Q7128",
    "VEIDOO_T8",
    "CX-508",
    "AdaGo",
    "MELTEM",
    "VI86",
    "VI87",
    "VT701",
    "PVT-8-A50-R1",
    "FUN_S1",
    "1807",
    "1816",
    "1820",
    "VIWA_V10",
    "VIWA_V20",
    "VIZ070TAB811BLU",
    "VIZ070TAB811PNK",
    "VIZ101TAB811BLK",
    "v7",
    "PAD-7",
    "PAD-7-KIDS",
    "PAD-7-V5",
    "Vue7LV",
    "HT0704W08",
    "Koral_10W3",
    "WG-7650",
    "T10",
    "Primo_D9",
    "Primo_G8i",
    "Avengers",
    "DC_Comics_G9",
    "Westgate-T801",
    "W10TWF19",
    "W7T3G19",
    "W7TBL19",
    "W7TPK19",
    "W7TWF19",
    "M10_Lite",
    "W-K130",
    "W-K211",
    "W-K360",
    "W-K380",
    "W-K420",
    "W_K101",
    "W_K101S",
    "W_K120",
    "WINDS-T3",
    "H10",
    "H10_US",
    "H7",
    "H7_US",
    "H8_US",
    "TS10",
    "TS10_EEA",
    "TS7",
    "TS7_EEA",
    "K72P",
    "IRA07",
    "IRA_S1",
    "Wopad-Kids7Q",
    "SQ733",
    "ACE",
    "Tab_31",
    "Hope7_Max",
    "JOY10_Mate",
    "JOY8_Mate",
    "KIDS_TAB",
    "Kids7_Pro",
    "AMBER_KIDS",
    "Proton_Amber_HD",
    "X-ViewTablet10",
    "X-ViewTablet7",
    "T702A",
    "T702E_EEA",
    "XGT_EEA",
    "tiare",
    "tissot_sprout",
    "KT-755M",
    "TAB_101",
    "Y103_EEA",
    "YUNTAB-Q88",
    "X8_EEA",
    "LIV1",
    "C-601",
    "ZLINE_Z_742",
    "P731F20",
    "P731F30",
    "P731F50",
    "P731K30",
    "P840F14",
    "ZTE_V97L",
    "JH786",
    "Zatec_Zplay",
    "TBQG1038",
    "TBQG738",
    "TBQG838",
    "K70",
    "K70_EEA",
    "K78",
    "K78_EEA",
    "K79",
    "ULTRA",
    "Z101G",
    "ZKIDS",
    "AKUS_Z1",
    "COVET_PRO",
    "STELLAR_M1",
    "M753",
    "AF9030",
    "iM319",
    "K2",
    "MAX10",
    "MAX10-1",
    "Slide_Dazzle_3500",
    "Slide_Skye_03",
    "CMP826",
    "CMP828",
    "CMP834",
    "CMP837",
    "CMP838",
    "ITELL_K3102N",
    "ITELL_K3500N",
    "ITELL_K3800Q",
    "KIDS_TAB_6",
    "KIDS_TAB_7",
    "MISA",
    "X_RAINBOW",
    "T7L",
    "T7W",
    "X77",
    "Y57",
    "Y57P",
    "iRULU_Y57",
    "STREAM7",
    "K1S",
    "i7",
    "10_1Q205",
    "7Q204",
    "SENCOR_7Q105",
    "TM-5075",
    "Unitel_Smart_1",
    "v7-EEA"
  };

  /**
   * Linear scan that returns true at the first equal entry; with b == null every equals call is
   * false, so the result is false. Example: "Fire" matches its first occurrence and returns true,
   * while "fire" returns false because the comparison is case-sensitive.
   */
  public static boolean is_bad_board(String b)
  {
    for (String i : bad_boards)
    {
      if (i.equals(b))
        return true;
    }
    // Reached only after every entry has been compared without a match.
    return false;
  }

  /**
   * Handler bound to the worker's Looper, copied from worker.mHandler after startup_l opens. Every
   * job that reads or replaces blocks or the rotation indexes is posted through it, so those jobs
   * run one at a time on the worker thread.
   */
  private Handler wHandler;
  /**
   * Taken from RunnerJNILib.ms_context in the constructor and used only to locate the cache
   * directory.
   */
  private Context ctx;
  /**
   * Cache directory ending in a separator, so file names such as "blocks.json" and "bp_img/..."
   * are appended directly.
   */
  private String bj_path = "";

  /**
   * Parsed backfill list, null until the worker's first job sets it. After that it is only
   * replaced by requestBlocks, and only with a non-null list whose version is higher.
   */
  private cblocks blocks;
  /**
   * Current ad config shared with the static config_* accessors; it comes from the cache file, a
   * built-in default, or an accepted server reply.
   */
  private static ads_config config;
  /**
   * Stays 0 when a cached config file was parsed; it is set to 2 or 3 only when the constructor
   * had to build a default.
   */
  private static int config_def_type = 0;
  // 2 - Opt (bad devices)
  // 3 - Default

  private static Boolean ads_disabled = false;

  /**
   * Reflects the disable flag of the current blocks and is refreshed each time requestBlocks
   * reaches the server.
   */
  public static Boolean is_ads_disabled() { return ads_disabled; }

  /**
   * Worker thread started once in the constructor and never stopped here.
   */
  private lThread worker;
  /**
   * Count of one, opened by the worker after its Handler exists, so the constructor's await
   * guarantees worker.mHandler is set before it is read.
   */
  private CountDownLatch startup_l = new CountDownLatch(1);
  /**
   * Set only after wHandler is obtained. While it is false, get_current posts nothing and the
   * listener is never called.
   */
  private Boolean ready = false;

  /**
   * One backfill entry as parsed by Gson. type is matched against the requested kind, img and
   * img_close are paths relative to srv, url is passed back on success, and pack is a package name
   * whose installation makes the entry skipped.
   */
  private class cblock
  {
    public String type = "";
    public String img = "";
    public String img_close = "";
    public String url = "";
    public String pack = "";
  }

  /**
   * Top-level reply of the blocks request and of blocks.json. The getters substitute 0 or an empty
   * array when Gson leaves a field null, for example when the JSON omits it.
   */
  private class cblocks {
    protected cblock[] ads;
    protected Integer ver = 0;
    protected Integer disable = 0;
    public Integer getVer(){return (ver != null)?ver:0;}
    public Integer getDisable(){return (disable != null)?disable:0;}
    public cblock[] getAds() {return (ads != null)?ads:(new cblock[0]);}
  }

  /**
   * Config reply and cache format. board and sdk echo the device values the server answered for
   * and are checked in requestConfig before a changed reply is accepted.
   */
  private class ads_config
  {
    public boolean init_enable = true;
    public int banner_type = 2;
    public int inter_type = 2;
    public int rewarded_type = 2;
    public String board = "";
    public String sdk = "";
    /**
     * Compares only init_enable and the three ad types; board and sdk differences alone count as
     * equal.
     */
    public boolean eq(ads_config t)
    {
      if (init_enable != t.init_enable)
        return false;
      if (banner_type != t.banner_type)
        return false;
      if (inter_type != t.inter_type)
        return false;
      if (rewarded_type != t.rewarded_type)
        return false;
      return true;
    }
  }

  /**
   * Base URL for the config and blocks requests and prefix for every image path; set_debug can
   * replace it.
   */
  private static String srv = "https://cdn.adhost.example/mediation";

  /**
   * Minimum number of seconds between two server requests for blocks.
   */
  private static int exp_time = 60 * 15; // by default 15 min
  /**
   * Position just after the last interstitial entry chosen; it may equal the list length and is
   * wrapped by the modulo in get_current.
   */
  private int last_inter_num = 0;
  /**
   * Position just after the last banner entry chosen, with the same wrap rule as last_inter_num.
   */
  private int last_banner_num = 0;
  /**
   * Epoch second after which requestBlocks may contact the server again; 0 lets the first call
   * through.
   */
  private long last_time = 0;

  /**
   * Thread that owns a Looper so Runnables posted through its Handler run one after another in
   * posting order.
   */
  class lThread extends Thread {

    /**
     * Ignores messages; only posted Runnables do work here.
     */
    public Handler mHandler;

    @Override
    public void run() {
      // The Looper must exist before the no-argument Handler is created, since that Handler binds
      // to the calling thread's Looper.
      Looper.prepare();
      mHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
      };
      // Counted down only after mHandler is assigned, so the constructor never reads a null
      // handler.
      startup_l.countDown();
      // Blocks for the thread's lifetime, running each posted job in turn.
      Looper.loop();
    }
  }
  /**
   * Replaces the server base URL and the request interval. The new interval takes effect the next
   * time requestBlocks sets last_time.
   */
  static public void set_debug(String s, int et)
  {
    srv = s;
    exp_time = et;
  }
  /**
   * Downloads sUrl into the file path fls and returns the byte count, or -1 on any failure, after
   * deleting the partial file. An existing file is removed first, and a missing file gets its
   * parent directories created.
   */
  private int syncDownload(String sUrl, String fls)
  {
    InputStream inp = null;
    FileOutputStream fos = null;
    Integer size = 0;
    Integer i_size = 0;
    int br = 0;
    File fl = new File(fls);
    if (fl.exists())
    {
      fl.delete();
    }
    else
      fl.getParentFile().mkdirs();
    try {
      URL url = new URL(sUrl);
      // Both branches issue the same GET request; they differ only in the connection class cast.
      if (url.getProtocol().equals("https"))
      {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.connect();
        inp = connection.getInputStream();
        // getContentLength gives -1 when the server sends no length.
        i_size = connection.getContentLength();
      }
      else {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.connect();
        inp = connection.getInputStream();
        i_size = connection.getContentLength();
      }

      fos = new FileOutputStream(fl);
      byte[] buffer = new byte[4096];
      // read returns -1 at end of stream, which ends the loop.
      while ((br = inp.read(buffer))>0)
      {
        fos.write(buffer,0,br);
        size += br;
      }
      // Streams are closed and nulled here, so the finally block only closes them when an
      // exception interrupted the copy.
      inp.close();
      inp = null;
      fos.close();
      fos = null;

      // проверяем целостность
      // A length of -1 is unknown (e.g. a chunked reply) and can't be checked.
      if (i_size != -1 && !size.equals(i_size))
      {
        // Example: a declared length of 5000 with 4096 bytes received deletes the file and reports
        // -1.
        fl.delete();
        return -1;
      }
      return size;

    } catch (Exception ex) {
      // An HTTP error status makes getInputStream throw, so such replies also end here with the
      // file removed.
      Log.e(TAG,ex.toString());
      fl.delete();
      return -1;
    } finally {
      try { if (inp != null) inp.close(); } catch (Exception ignored) {}
      try { if (fos != null) fos.close(); } catch (Exception ignored) {}
    }
  }
  /**
   * Returns the response body with all line breaks dropped, or "" on any failure. Gson parses ""
   * as null, which is how callers detect a failed request.
   */
  private String syncLoad(String sUrl)
  {
    InputStream inp = null;
    BufferedReader reader = null;
    try {
      URL url = new URL(sUrl);
      if (url.getProtocol().equals("https"))
      {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.connect();
        inp = connection.getInputStream();
      }
      else {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.connect();
        inp = connection.getInputStream();
      }

      // Decodes with the platform default charset.
      reader = new BufferedReader(new InputStreamReader(inp));
      StringBuilder builder = new StringBuilder();
      String aux = "";

      // readLine strips line terminators, so lines are joined directly; this keeps JSON valid.
      while ((aux = reader.readLine()) != null) {
        builder.append(aux);
      }
      return builder.toString();

    } catch (Exception ex) {
      Log.e(TAG,ex.toString());
    } finally {
      try { if (inp != null) inp.close(); } catch (Exception ignored) {}
    }
    return "";
  }
  /**
   * Reads a whole text file with line breaks removed; returns "" when the file is missing or
   * cannot be read.
   */
  private String fileLoad(String fls)
  {
    File fl = new File(fls);
    BufferedReader f_read = null;
    if (fl.exists() == true)
    {
      try {
        f_read = new BufferedReader(new FileReader(fl));
        StringBuilder builder = new StringBuilder();
        String aux = "";
        while ((aux = f_read.readLine()) != null) {
          builder.append(aux);
        }
        return builder.toString();
      } catch (Exception ex) {
        Log.e(TAG,ex.toString());
      } finally {
        try { if (f_read != null) f_read.close(); } catch (Exception ignored) {}
      }
    }

    return "";
  }
  /**
   * Overwrites fls with data and returns 1, or 0 after logging any exception. Parent directories
   * are created first when the file does not exist.
   */
  private int fileSave(String fls, String data)
  {
    File fl = new File(fls);
    FileOutputStream fos = null;
    OutputStreamWriter f_write = null;
    if (fl.exists() == false)
    {
      fl.getParentFile().mkdirs();
    }
    try {
      fl.createNewFile();
      fos = new FileOutputStream(fl);
      f_write = new OutputStreamWriter(fos);
      // Closing the writer flushes its buffered characters into fos; the later flush and close on
      // fos follow that.
      f_write.append(data);
      f_write.close();
      fos.flush();
      fos.close();
      return 1;
    } catch (Exception ex) {
      Log.e(TAG,ex.toString());
    } finally {
      try { if (fos != null) fos.close(); } catch (Exception ignored) {}
    }
    return 0;
  }

  /**
   * Uses RunnerActivity.CurrentActivity's PackageManager. getPackageInfo throws when the package
   * is not installed, which is reported as false. Any other exception is reported as false too.
   */
  public static boolean check_installed(String pack)
  {
    Log.i(TAG,"check installed start " + pack);
    PackageManager packageManager = RunnerActivity.CurrentActivity.getPackageManager();
    try { packageManager.getPackageInfo(pack, PackageManager.GET_ACTIVITIES);
      Log.i(TAG,"installed");
      return true;
    }
    catch (Exception e) {
      Log.i(TAG,"not installed");
      return false;
    }
  }

  /**
   * Returns 2, the same value as the built-in default, while config is still null.
   */
  public static int config_banner_type()
  {
    if (config == null)
      return 2;
    return config.banner_type;
  }
  /**
   * Returns 2 before any config exists, matching the default interstitial type.
   */
  public static int config_inter_type()
  {
    if (config == null)
      return 2;
    return config.inter_type;
  }
  /**
   * Returns 2 before any config exists, matching the default rewarded type.
   */
  public static int config_rewarded_type()
  {
    if (config == null)
      return 2;
    return config.rewarded_type;
  }
  /**
   * Returns the device name directly, not the board echoed in the config.
   */
  public static String config_board() { return Build.DEVICE; }
  public static int config_defaults_type() { return config_def_type; }
  /**
   * Returns true before any config exists, matching the non-bad-board default.
   */
  public static boolean config_is_enable()
  {
    if (config == null)
      return true;
    return config.init_enable;
  }

  /**
   * Throttled refresh of blocks, run only on the worker thread. last_time is advanced before the
   * request, so a failed request also waits out the interval. Example: at second 1000 with
   * exp_time 900, last_time becomes 1900, and the next request happens only once the clock reads
   * 1901.
   */
  private void requestBlocks()
  {
    Long tsLong = System.currentTimeMillis()/1000L;
    if (tsLong > last_time) {
      try {
        last_time = tsLong + exp_time;
        Log.i(TAG, "start request from server");
        // The app's package name is sent as the bundle query value.
        String src = syncLoad(srv + "/get_back.php?bundle=" + RunnerActivity.CurrentActivity.getPackageName());
        Log.i(TAG, "response: " + src);

        // A failed or empty response yields null here and is replaced by an empty cblocks with
        // version 0, which never replaces the current list.
        cblocks new_blocks = new Gson().fromJson(src, cblocks.class);
        if (new_blocks == null)
          new_blocks = new cblocks();
        // Only a strictly higher version is taken. Example: cached ver 3 with server ver 3 keeps
        // the list and its images, while server ver 4 replaces the list, rewrites blocks.json and
        // deletes every cached image so that files are downloaded again for the new entries.
        if (new_blocks.getVer() > blocks.getVer()) {
          blocks = new_blocks;
          // save cache
          fileSave(bj_path + "blocks.json", src);
          // delete old img
          rmobj(new File(bj_path + "bp_img"));
        }
        // Uses the current list, so a reply with a lower version cannot change the disabled state.
        ads_disabled = blocks.getDisable() != 0;
      } catch (Exception ex) {
        Log.e(TAG, ex.toString());
      }
    }
  }

  /**
   * Asks the server for the config of this device name and SDK level. An unparsable or empty reply
   * raises an "ads_config_error" event and keeps the current config. A reply equal in its four
   * behaviour fields changes nothing. A differing reply is accepted only when its echoed board and
   * sdk match this device; otherwise it raises an "ads_config_mismatch" event.
   */
  private void requestConfig()
  {
    try {
      Log.i(TAG, "Start request config from server");
      String q_b = Build.DEVICE;
      String q_v = Integer.toString(Build.VERSION.SDK_INT);
      String srcc = syncLoad(srv + "/get_config.php?b=" + q_b + "&v=" + q_v);
      Log.i(TAG, "response: " + srcc);

      ads_config new_conf = null;
      try {
        new_conf = new Gson().fromJson(srcc, ads_config.class);
      } catch (Exception ex) {
        Log.e(TAG, ex.toString());
      }
      if (new_conf == null) {
        // Builds a string map by its returned id, then hands that id to CreateAsynEventWithDSMap
        // so the game receives the device values and the raw response.
        int mdsmap_event = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(mdsmap_event, "type", "ads_config_error");
        RunnerJNILib.DsMapAddString(mdsmap_event, "board", q_b);
        RunnerJNILib.DsMapAddString(mdsmap_event, "sdk", q_v);
        RunnerJNILib.DsMapAddString(mdsmap_event, "response", srcc);
        RunnerJNILib.CreateAsynEventWithDSMap(mdsmap_event, EVENT_OTHER_SOCIAL);
        Log.e(TAG,"INVALID RESPONSE!");
        return;
      }

      // When the reply matches the current config, board and sdk are not checked and nothing is
      // saved.
      if (!config.eq(new_conf))
      {
        // A reply without a board leaves new_conf.board empty or null, which fails this check and
        // is reported as a mismatch.
        if (!q_b.equals(new_conf.board)) {
          int mdsmap_event = RunnerJNILib.jCreateDsMap(null, null, null);
          RunnerJNILib.DsMapAddString(mdsmap_event, "type", "ads_config_mismatch");
          RunnerJNILib.DsMapAddString(mdsmap_event, "board", q_b);
          RunnerJNILib.DsMapAddString(mdsmap_event, "board_srv", new_conf.board);
          RunnerJNILib.DsMapAddString(mdsmap_event, "sdk", q_v);
          RunnerJNILib.DsMapAddString(mdsmap_event, "sdk_srv", new_conf.sdk);
          RunnerJNILib.CreateAsynEventWithDSMap(mdsmap_event, EVENT_OTHER_SOCIAL);
          Log.e(TAG, "INVALID BOARD IN RESPONSE!");
          return;
        }
        if (!q_v.equals(new_conf.sdk)) {
          int mdsmap_event = RunnerJNILib.jCreateDsMap(null, null, null);
          RunnerJNILib.DsMapAddString(mdsmap_event, "type", "ads_config_mismatch");
          RunnerJNILib.DsMapAddString(mdsmap_event, "board", q_b);
          RunnerJNILib.DsMapAddString(mdsmap_event, "board_srv", new_conf.board);
          RunnerJNILib.DsMapAddString(mdsmap_event, "sdk", q_v);
          RunnerJNILib.DsMapAddString(mdsmap_event, "sdk_srv", new_conf.sdk);
          RunnerJNILib.CreateAsynEventWithDSMap(mdsmap_event, EVENT_OTHER_SOCIAL);
          Log.e(TAG, "INVALID SDK IN RESPONSE!");
          return;
        }
        // Replaces the static config read by the config_* accessors; the raw reply is then cached
        // so the next start loads it.
        config = new_conf;
        Log.i(TAG, "ads_config changed");
        // save cache
        fileSave(bj_path + "ads_config.json", srcc);
      }

    } catch (Exception ex) {
      Log.e(TAG, ex.toString());
    }
  }

  /**
   * Recursive delete in which children are removed before their directory, because File.delete
   * cannot remove a non-empty directory. A missing path simply fails to delete.
   */
  private static void rmobj(File f)
  {
    if (f.isDirectory()) {
      for (File c : f.listFiles())
        rmobj(c);
    }
    f.delete();
  }

  /**
   * Posts a search for an entry of type rtype ("banner" or "inter") onto the worker thread; every
   * outcome is delivered on RunnerActivity.ViewHandler. fail(3) means no entry is available or ads
   * are disabled, and fail(2) means an image download failed. For any other rtype no branch serves
   * an entry, so the search ends with fail(3).
   */
  @SuppressWarnings("all")
  public void get_current(String rtype, getListener listener) {
    if (pool.ready == true)
    {
      wHandler.post(new Runnable() {
        @Override
        public void run() {
          // поиск рекламы
          // перезапрашиваем блоки
          requestBlocks();
          // Null only if the worker's first job has not run yet; that job is queued first, so this
          // case is not normally reached.
          if (blocks == null) {
            RunnerActivity.ViewHandler.post(new Runnable() {
              @Override
              public void run() {
                listener.fail(3);
              }
            });
            return;
          }

          // проверяем что не запрещено
          if (blocks.getDisable() != 0)
          {
            RunnerActivity.ViewHandler.post(new Runnable() {
              @Override
              public void run() {
                listener.fail(3);
              }
            });
            return;
          }

          // ищем рекламу
          cblock[] ff = blocks.getAds();
          // The loop visits every position once, starting at the stored index for the type; other
          // types start at 0.
          if (ff.length > 0)
          {
            for (int i=0;i<ff.length;i++)
            {
              int start = 0;
              if (rtype.equals("banner"))
                start = last_banner_num;
              else if (rtype.equals("inter"))
                start = last_inter_num;

              // Example: 5 entries with last_banner_num 4 visit positions 4, 0, 1, 2 and 3 in
              // turn, because 4+1 wraps to 0 through the modulo.
              start += i;
              if (start >= ff.length)
                start = start % ff.length;
              cblock f = ff[start];
              if (f != null) {
                // check_installed runs on the worker thread for each matching candidate, so the
                // installed state is checked each time a request is made.
                if (f.type.equals(rtype) == true && check_installed(f.pack) == false)
                {
                  if (rtype.equals("banner"))
                  {
                    // The index is stored before the download, so rotation advances even when the
                    // download then fails.
                    last_banner_num = start+1;
                    // Slashes are flattened so that every image sits directly in bp_img; for
                    // example "a/b.png" becomes "a_b.png".
                    String fn_i = f.img.replace("/", "_");
                    String img_url = srv+"/"+f.img;
                    String furl = f.url;
                    // A file that already exists is reused without checking it; the folder is
                    // wiped only when a newer blocks version arrives.
                    if (new File(bj_path + "bp_img/" + fn_i).exists() == false)
                    {
                      //  file is not exists
                      //  download and save
                      if (syncDownload(img_url,bj_path + "bp_img/" + fn_i) == -1)
                      {
                        // fail
                        RunnerActivity.ViewHandler.post(new Runnable() {
                          @Override
                          public void run() {
                            listener.fail(2);
                          }
                        });
                        return;
                      }
                    }
                    // Final copies are made so the posted Runnable can capture them.
                    String img_path = bj_path + "bp_img/" + fn_i;
                    String pack = f.pack;
                    RunnerActivity.ViewHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        // Banners have no close image, so an empty close path is passed.
                        listener.success(img_path,"",furl,pack);
                      }
                    });
                    return;
                  }
                  else
                  {
                    if (rtype.equals("inter") == true)
                    {
                      // As with banners, the index advances before either image is fetched.
                      last_inter_num = start+1;
                      String fn_i = f.img.replace("/", "_");
                      String img_url = srv+"/"+f.img;
                      String fn_i_c = f.img_close.replace("/", "_");
                      String img_close_url = srv+"/"+f.img_close;
                      String furl = f.url;
                      if (new File(bj_path + "bp_img/" + fn_i).exists() == false)
                      {
                        //  file is not exists
                        //  download and save
                        if (syncDownload(img_url,bj_path + "bp_img/" + fn_i) == -1)
                        {
                          // fail
                          RunnerActivity.ViewHandler.post(new Runnable() {
                            @Override
                            public void run() {
                              listener.fail(2);
                            }
                          });
                          return;
                        }
                      }
                      // The close image is fetched separately; if it fails, the main image remains
                      // cached for the next request.
                      if (new File(bj_path + "bp_img/" + fn_i_c).exists() == false)
                      {
                        //  file is not exists
                        //  download and save
                        if (syncDownload(img_close_url,bj_path + "bp_img/" + fn_i_c) == -1)
                        {
                          RunnerActivity.ViewHandler.post(new Runnable() {
                            @Override
                            public void run() {
                              listener.fail(2);
                            }
                          });
                          // fail
                          return;
                        }
                      }
                      String img_path = bj_path + "bp_img/" + fn_i;
                      String img_close_path = bj_path + "bp_img/" + fn_i_c;
                      String pack = f.pack;
                      RunnerActivity.ViewHandler.post(new Runnable() {
                        @Override
                        public void run() {
                          listener.success(img_path,img_close_path,furl,pack);
                        }
                      });
                      return;
                    }
                  }
                }
              }
            }
          }
          // Reached when the list is empty or no entry matched after a full cycle.
          RunnerActivity.ViewHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.fail(3);
            }
          });

        }
      });
    }
  }

  /**
   * Callback for get(); both methods are invoked on RunnerActivity.ViewHandler.
   */
  public interface getListener {
    void fail(int f);
    void success(String img_path, String img_close_path,String url, String pack);
  }

  /**
   * Creates the pool on first use, which blocks the caller until the worker thread has started,
   * then forwards the request.
   */
  public static void get(String rtype,getListener listener)
  {
    if (pool == null)
      pool = new block_pool();
    pool.get_current(rtype,listener);
  }

  /**
   * Creates the pool without requesting an ad, so the config and blocks load early.
   */
  public static void r_init() {
    if (pool == null)
      pool = new block_pool();
  }

  /**
   * Needs RunnerJNILib.ms_context to be set. Config loading happens synchronously on the calling
   * thread, while loading blocks and the first server requests run as the worker's first job.
   */
  public block_pool() {
    Log.i(TAG,"Initialize block pool.");
    ctx = RunnerJNILib.ms_context;
    // Everything this class stores lives under <cache dir>/a_ext/.
    bj_path = ctx.getCacheDir().getAbsolutePath() + File.separator + "a_ext" + File.separator;
    // Reset because the field is static and the default path below may set it again.
    config_def_type = 0;

    // сначала ads_config
    String config_cache = fileLoad(bj_path + "ads_config.json");
    Log.i(TAG,"Cached ads config - " + config_cache);
    try {
      // An empty or missing cache parses to null and falls through to the default path.
      config = new Gson().fromJson(config_cache, ads_config.class);
    } catch (Exception ex) {
      Log.e(TAG,"Bad config cache");
      config = null;
    }
    
    if (config == null) {
      config = new ads_config();
      // using build tags.
      String check_board = config_board();
      // For a listed device the defaults turn initialisation off and set all three ad types to 1;
      // other devices get enabled initialisation and type 2.
      if (is_bad_board(check_board)) {
        Log.w(TAG,"BAD BOARD: " + check_board + ". Select safe ads config.");
        config.init_enable = false;
        config_def_type = 2;
        config.banner_type = 1;
        config.inter_type = 1;
        config.rewarded_type = 1;
        // Writing the default to the cache makes the next start load it from file, so
        // config_def_type is then 0.
        fileSave(bj_path + "ads_config.json","{\"init_enable\":\"false\",\"banner_type\":1,\"inter_type\":1,\"rewarded_type\":1}");
      }
      else {
        config_def_type = 3;
        Log.i(TAG,"Select default ads config.");
        fileSave(bj_path + "ads_config.json","{\"init_enable\":\"true\",\"banner_type\":2,\"inter_type\":2,\"rewarded_type\":2}");
      }
    }

    // create worker thread
    worker = new lThread();
    worker.start();
    try {
      // Waits until the worker has its Handler; if the wait is interrupted, ready stays false and
      // get_current does nothing.
      startup_l.await();
      wHandler = worker.mHandler;
      ready = true;
      // First job on the worker; any get_current job posted later queues behind it.
      wHandler.post(new Runnable() {
        @Override
        public void run() {
          Log.i(TAG,"Start block pool");
          // load blocks
          String blocks_cache = fileLoad(bj_path + "blocks.json");
          Log.i(TAG,"Cached backfill " + blocks_cache);
          try {
            blocks = new Gson().fromJson(blocks_cache, cblocks.class);
          } catch (Exception ex) {
            Log.e(TAG,"Bad backfill cache");
            blocks = null;
          }
          if (blocks == null)
            blocks = new cblocks();

          // request first
          requestConfig();
          // Config is requested before blocks; since last_time starts at 0, this first blocks
          // request always goes to the server.
          requestBlocks();
          Log.i(TAG,"Block pool initialization complete");
        }
      });
    } catch (Exception ex) {
      // Only the latch wait or the post can fail here; the config already loaded stays in place.
      Log.e(TAG, ex.toString());
    }
  }
}
