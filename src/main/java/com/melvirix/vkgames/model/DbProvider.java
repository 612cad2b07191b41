/*
 * A static block fills the settings inherited from CommonDbProvider: database version, authority,
 * file name and model classes.
 */
package com.melvirix.vkgames.model;

import com.melvirix.vkgames.attach.AttachModel;
import com.melvirix.vkgames.comment.CommentModel;
import com.melvirix.vkgames.post.PostModel;
import com.melvirix.vkgames.post.adpost.AdPostModel;
import com.calvotor.common_lib.database.CommonDbProvider;

import java.util.Arrays;

public class DbProvider extends CommonDbProvider {
	/**
	 * Update database
	 * 1. Increase version
	 * 2. Change models
	 */

	static {
		DATABASE_VERSION = 1;
		AUTHORITY = "com.melvirix.vkgames.model.DbProvider";
		DATABASE_NAME = "vkgames.db";
		// The four model classes registered with the base provider.
		MODELS_CLASSES = Arrays.asList(
				PostModel.class,
				AdPostModel.class,
				CommentModel.class,
				AttachModel.class
		);
	}
}
