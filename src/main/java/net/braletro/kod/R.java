package net.braletro.kod;

public final class R {
   public static final class attr {
      public static final int backgroundColor=0x7f010001;
      public static final int isGoneWithoutAd=0x7f010005;
      public static final int keywords=0x7f010003;
      public static final int refreshInterval=0x7f010004;
      public static final int testing=0x7f010000;
      public static final int textColor=0x7f010002;
   }
   public static final class drawable {
      public static final int icon=0x7f020000;
      public static final int splash=0x7f020001;
   }
   public static final class id {
      public static final int RLMain=0x7f060001;
      public static final int about_content=0x7f060000;
      public static final int btnAbout=0x7f060006;
      public static final int btnCont=0x7f060005;
      public static final int btnExit=0x7f060007;
      public static final int btnHigh=0x7f060004;
      public static final int btnNew=0x7f060003;
      public static final int ad=0x7f060002;
   }
   public static final class layout {
      public static final int about=0x7f030000;
      public static final int main=0x7f030001;
   }
   public static final class raw {
      public static final int aircraft=0x7f040000;
      public static final int bgm1=0x7f040001;
      public static final int bgm2=0x7f040002;
      public static final int bgm3=0x7f040003;
      public static final int bgm4=0x7f040004;
      public static final int boom=0x7f040005;
      public static final int textures=0x7f040006;
   }
   public static final class string {
      public static final int app_name=0x7f050001;
      public static final int btn_about=0x7f050005;
      public static final int btn_cont=0x7f050007;
      public static final int btn_exit=0x7f050004;
      public static final int btn_hiscore=0x7f050003;
      public static final int btn_new=0x7f050002;
      public static final int hello=0x7f050000;
      public static final int about_text=0x7f050006;
      public static final int str_exitprompt=0x7f05000d;
      public static final int str_glerr=0x7f050008;
      public static final int str_modesel=0x7f05000c;
      public static final int str_no=0x7f05000f;
      public static final int str_normalmode=0x7f05000a;
      public static final int str_ok=0x7f050009;
      public static final int str_survivmode=0x7f05000b;
      public static final int str_yes=0x7f05000e;
   }
   public static final class styleable {
      public static final int com_admob_android_ads_AdView_backgroundColor=1;
      public static final int com_admob_android_ads_AdView_isGoneWithoutAd=5;
      public static final int com_admob_android_ads_AdView_keywords=3;
      public static final int com_admob_android_ads_AdView_refreshInterval=4;
      public static final int com_admob_android_ads_AdView_testing=0;
      public static final int com_admob_android_ads_AdView_textColor=2;
      public static final int[] com_admob_android_ads_AdView={
         0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
         0x7f010004, 0x7f010005
      };
   }
}
