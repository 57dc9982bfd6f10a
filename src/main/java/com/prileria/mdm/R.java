package com.prileria.mdm;

public final class R {

	private R() {
	}

	public static final class style {
		private style() {
		}

		public static int Theme_Mdm = 2131361801;
	}

	public static final class xml {

		private xml() {
		}

		public static int data_extraction_rules = 2131492864;
		public static int device_admin_receiver = 2131492865;
	}

	public static final class drawable {

		private drawable() {
		}

		public static int ic_mdm = 2131034118;
	}
}
