package com.lorvonix.martin;

/**
 * Resource tables that views read by index.
 */
final class ResourceTables {

	static final class StyleableAttrs {
		/**
		 * Index order: 0 fit, 1 heightRatio, 2 parentId, 3 widthRatio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
