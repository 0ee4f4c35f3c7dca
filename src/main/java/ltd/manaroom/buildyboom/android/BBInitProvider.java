/*
 * Uses a content provider only as a startup hook. When Android creates the provider, onCreate
 * hands the Application to BBApplication.onApplicationStart, which registers the lifecycle
 * callbacks that isApplicationRunning depends on. Every data method is a stub that returns null or
 * 0.
 */
package ltd.manaroom.buildyboom.android;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BBInitProvider extends ContentProvider{
	@Override
	public boolean onCreate(){
		Context context=getContext();
		// If the context is not an Application, no lifecycle callbacks are registered, and
		// isApplicationRunning stays false.
		if(context instanceof Application){
			BBApplication.onApplicationStart((Application)context);
		}
		return false;
	}

	@Override
	public int delete(@NonNull Uri uri,@Nullable String selection,@Nullable String[] selectionArgs){
		return 0;
	}

	@Override
	@Nullable
	public String getType(@NonNull Uri uri){
		return null;
	}

	@Override
	@Nullable
	public Uri insert(@NonNull Uri uri,@Nullable ContentValues values){
		return null;
	}

	@Override
	@Nullable
	public Cursor query(@NonNull Uri uri,@Nullable String[] projection,@Nullable String selection,@Nullable String[] selectionArgs,@Nullable String sortOrder){
		return null;
	}

	@Override
	public int update(@NonNull Uri uri,@Nullable ContentValues values,@Nullable String selection,@Nullable String[] selectionArgs){
		return 0;
	}
}
