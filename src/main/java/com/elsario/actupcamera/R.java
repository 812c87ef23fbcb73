package com.elsario.actupcamera;

public final class R {
	public static final class string {
		public static final int camera_error=0x7f06004b;
		public static final int camera_permission=0x7f06004c;
		public static final int label_permissions = 0x7f060054;
	}
}
