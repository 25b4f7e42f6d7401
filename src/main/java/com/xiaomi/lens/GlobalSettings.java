/*
 * Groups shared codes into nested interfaces, read as GlobalSettings.GROUP.NAME: activity request
 * and result codes, intent sources, permission status, recognized object types, a gallery package
 * and action, and device model names.
 */
package com.xiaomi.lens;

public class GlobalSettings {
	
	public static interface REQUEST_CODE {
		/**
		 * Request codes must stay distinct so a returned result can be matched to its request.
		 */
		public static final int CAMERA = 0;
        public static final int GALLAERY = 200;
        public static final int CROP_IMAGE = 201;
        public static final int OPEN_SINGLE_PICTURE = 202;
    }
	
	public interface RESULT_CODE {
		/**
		 * These equal the platform's Activity.RESULT_OK (-1), RESULT_CANCELED (0) and
		 * RESULT_FIRST_USER (1).
		 */
		int RESULT_OK = -1;
		int RESULT_CANCELED = 0;
		int RESULT_ERROR = 1;
	}
	
	public interface INTENT_FROM_CODE {
		/**
		 * EyesApplication.INTENT_FROM starts as FROM_LENS_APP.
		 */
		int FROM_SYSTEM_CAMERA = 1;
		int FROM_XIAOAI = 2;
		int FROM_LENS_APP = 3;
	}

    public interface PERMISSION_STATUS {
        public static final int APP_PERMISSION_NOT_GRANTED = 1;  //没有打开权限
        public static final int APP_PERMISSION_GRANTED = 2;      //打开权限
    }

	public interface LENS_OBJECT_RECOGNIZE_TYPE {
		/**
		 * 0 marks failure; 1 to 11 each name a recognized category.
		 */
		public static final int DETECT_FAIL = 0;
		public static final int Detect_As_Car = 1;
		public static final int Detect_As_Plant = 2;
		public static final int Detect_As_Other = 3;
		public static final int Detect_As_Dish = 4;
		public static final int Detect_As_Star = 5;
		public static final int Detect_As_Animal = 6;
		public static final int Detect_As_Poster = 7;
		public static final int Detect_As_ArtEast = 8;
		public static final int Detect_As_ArtWest = 9;
		public static final int Detect_As_BookCover = 10;
		public static final int Detect_As_BusinessCard = 11;
	}

	public interface MiGallery {
		public static final String GALLERY_PACKAGE = "com.miui.gallery";
		public static final String GALLERY_ACTION = "com.android.camera.action.REVIEW";
	}

	public interface PHONT_TYPE {
	    public static final String PERSEUS = "perseus";
	    public static final String POLARIS = "MIX 2S";  //Mi Mix2S
    }

}
