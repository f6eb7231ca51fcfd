/*
 * Keeps a travel journal in a local SQLite database: journals in ZJOURNAL, their picture and note
 * entries in ZJOURNALENTRY, and cached subject colours and symbols in ZSUBJECT. The constructor
 * opens or creates the database, lets the nested open helper run schema upgrades, and then
 * advances a chain of one-time data migrations guarded by boolean preferences. Reads build raw
 * SQL, mostly through query(), and most of them append userFilter() so only rows of the current
 * user or with no owner, and of this app's package, are seen. Writes fill one shared ContentValues
 * map that they clear before and after use, and entry pictures are stored as files whose local_
 * and thb_ names are treated as a pair when updating and deleting.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.Journal;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Picture;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.ItemStore;
import com.velbevik.view.fragment.journal.JournalSettingsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A connection to the journal database (users_article). This class provides
 * methods for retrieving and modifying journals, journal entries and their subjects.
 */
@Deprecated
public final class JournalDao implements BitmapLoader {
	
	/**
	 * One map shared by the write methods; each clears it before filling and again in finally, so
	 * a write never carries columns left over from an earlier one. Because it is a single instance
	 * field, writes on one JournalDao have to run one at a time.
	 */
	private final ContentValues values = new ContentValues();
	/**
	 * Open database handle, set by the constructor and set to null by close(); after that every
	 * method using it fails inside its own try or throws to the caller.
	 */
	private SQLiteDatabase db;
	/**
	 * Taken from the rank of the user loaded in the constructor; written into ZJOURNAL.zuserid on
	 * journal save and rename, and matched by userFilter().
	 */
	private int userId;  
	private Context context;
	/**
	 * Full path of the users_article database under the app data dir; it must be assigned before
	 * JournalDbHelper is built, because the helper constructor passes it as the database name.
	 */
	private String dbPath;
	
	/**
	 * Non-static so it can read dbPath and context of the outer instance. getWritableDatabase() on
	 * it runs onCreate for a file without a version, or onUpgrade when the stored version differs
	 * from VER_NEW.
	 */
	private final class JournalDbHelper extends SQLiteOpenHelper {

        /**
         * Raising this makes the constructor reopen the database through the helper, which runs
         * every onUpgrade block whose threshold is at or above the stored version.
         */
        private static final int VER_NEW = 31;

         JournalDbHelper(Context context){
             super(context,dbPath,null,VER_NEW);
         }

        /**
         * Creates the current schema in one go. IF NOT EXISTS leaves tables that are already there
         * untouched, and any SQL error is reported instead of thrown, so the helper still records
         * the version afterwards.
         */
        @Override
        public void onCreate( SQLiteDatabase db){
            try{
                // ZSUBJECT caches a subject's colour in ZSBJMC and its symbol in ZSBJSMB, keyed by
                // the subject id ZIDMTRIP; saveEntry and importSubjects keep one row per id by
                // deleting before inserting.
                String crDatabase="ZIDMTRIP INTEGER NOT NULL ,  ZSBJMC VARCHAR, ZSBJSMB VARCHAR";
                // ZJOURNALENTRY holds both pictures and notes, told apart by ZTYPE (1 picture, 2
                // note in saveEntry's analytics mapping); ZJOURNAL points at the owning
                // ZJOURNAL.Z_PK and the date columns take epoch milliseconds.
                String crJournalEntry = "Z_PK INTEGER PRIMARY KEY NOT NULL, "
                        + "  ZIDSHARE INTEGER  , ZPOIIDMTRIP INTEGER,  ZSUBJECTIDMTRIP INTEGER,"
                        + "  ZSHOULDSHAREONFACEBOOK INTEGER, ZALREADYSHAREONFACEBOOK INTEGER DEFAULT 0, ZJOURNAL INTEGER, ZCREATEDAT TIMESTAMP,"
                        + " ZDATE TIMESTAMP, ZLATITUDE FLOAT, ZLONGITUDE FLOAT, ZSHAREDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP,"
                        + " ZIMAGEFILENAME VARCHAR, ZPOIIDLOCAL VARCHAR, ZPOINAME VARCHAR, ZTEXT VARCHAR, ZTYPE VARCHAR , ZPICTURE BLOB, ZISFULLPICTURE INTEGER DEFAULT 0,"
                        + " ZCATEGORYNAME VARCHAR, ZCATEGORYIDMTRIP INTEGER ,   ZIDLOCAL VARCHAR, ZPOIIDSHARE INTEGER";
                // ZISMAIN marks the main journal, ZUSERID and ZPKG are the columns userFilter()
                // matches, and ZTRIPJOURNALPRIVACY defaults to 2 for new rows.
                String crJournal = "Z_PK INTEGER PRIMARY KEY, "
                        + "  ZIDSHARE INTEGER , ZCREATEDAT TIMESTAMP, ZSHAREDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZNAME VARCHAR,"
                        + "ZISMAIN INTEGER,ZTRIPJOURNALPRIVACY INTEGER DEFAULT 2,ZUSERID INTEGER ,ZIDLOCAL VARCHAR,ZPKG VARCHAR,ZCITY VARCHAR";


                db.execSQL("CREATE TABLE  IF NOT EXISTS ZJOURNALENTRY ( "+ crJournalEntry+ " )");
                db.execSQL("CREATE TABLE  IF NOT EXISTS ZJOURNAL ( "+ crJournal+ " )");
                db.execSQL("CREATE TABLE  IF NOT EXISTS ZSUBJECT ( Z_PK INTEGER PRIMARY KEY NOT NULL, "+ crDatabase+ ")");
            }catch(Exception ex){
                AndroidUtils.reportException(ex, false);
            }
        }

        /**
         * Steps are cumulative: each block runs for every stored version up to its threshold, so a
         * database at version 9 runs the blocks for 9, 10, 11, 14, 21, 22 and 30 in that order.
         * Every step but the last has its own catch, so a failing statement, such as adding a
         * column that already exists, is reported and the later steps still run.
         */
        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) {
            try{
            	 if(oldVersion <= 1){
                    if (oldVersion < 2) {
                        try {
                            final String alterToAddZTRIPJOURNALPRIVACY="ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZTRIPJOURNALPRIVACY\" INTEGER DEFAULT 2";
                            db.execSQL(alterToAddZTRIPJOURNALPRIVACY);
                        } catch (Exception ex) {
                            AndroidUtils.reportException(ex, false);
                        }
                    }
                }
                if(oldVersion <= 2){
                    try{
                        // Both ALTERs share one try, so if the first fails the second is skipped
                        // for this upgrade.
                        final String alterToAddPoiCategoryName="ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZCATEGORYNAME\" VARCHAR ";
                        db.execSQL(alterToAddPoiCategoryName);
                        final String alterToAddPoiCategoryId="ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZCATEGORYIDMTRIP\" INTEGER ";
                        db.execSQL(alterToAddPoiCategoryId);
                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }
                if(oldVersion <= 4){

                    try{
                        try {
                            final String alterToAddColor="ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZALREADYSHAREONFACEBOOK\" INTEGER DEFAULT 0 ";
                            db.execSQL(alterToAddColor);
                        }catch (Exception ex){
                            AndroidUtils.reportException(ex, false);
                        }
                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }

                if(oldVersion <= 8){
                    try{
                        // The three ALTERs share one try; a failure on any of them skips the ones
                        // after it in this block only.
                        final String alterToAddColor="ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZIDLOCAL\"  VARCHAR ";
                        db.execSQL(alterToAddColor);
                        final String alterToAddPoiId="ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZPOIIDSHARE\"  INTEGER ";
                        db.execSQL(alterToAddPoiId);
                        final String alterToAddIdLocal="ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZIDLOCAL\"  VARCHAR ";
                        db.execSQL(alterToAddIdLocal);
                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }
                if(oldVersion <= 9){
                    try{
                        final String alterToAddPackageName="ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZPKG\"  VARCHAR ";
                        db.execSQL(alterToAddPackageName);

                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }
                if(oldVersion <= 10){
                    Cursor cursorDub=null;
                    try{

                        try {
                            // reset duplicated share ids so they get shared again
                            cursorDub = db.rawQuery("SELECT z_pk FROM ZJOURNAL where zidshare>0 GROUP BY zidshare HAVING COUNT(*) > 1 order by z_pk asc", null);
                            // With GROUP BY zidshare the query yields one z_pk per share id held
                            // by more than one journal, so one row of each duplicate group is
                            // reset to 0; for example rows 3 and 7 both holding share id 42 give a
                            // single z_pk back.
                            while (cursorDub != null && cursorDub.moveToNext()) {
                                db.execSQL("update ZJOURNAL set zidshare=0 where z_pk=" + cursorDub.getInt(0));
                            }
                        } catch (Exception ex) {
                            AndroidUtils.reportException(ex, false);
                        }finally{
                            AndroidUtils.closeCursor(cursorDub);
                        }
                        final String alterToAddPackageName="ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZPKG\"  VARCHAR ";
                        db.execSQL(alterToAddPackageName);

                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }
                if(oldVersion <= 11){
                    Cursor cursor=null;
                    try{

                        try {
                            // move pictures stored as blobs into files
                            cursor = db.rawQuery("SELECT ZIMAGEFILENAME,ZPICTURE,z_pk FROM ZJOURNALENTRY where ZPICTURE is not null and ZIMAGEFILENAME is not null", null);
                            while (cursor != null && cursor.moveToNext()) {
                                try {
                                    // The blob is written under the pictures dir with the stored
                                    // name minus its last extension, e.g. local_a.jpg is written
                                    // as local_a; the blob column is cleared only after that write
                                    // returns.
                                    String picName = cursor.getString(0);
                                    if(picName!=null && picName.lastIndexOf(".")>0){
                                        picName = picName.substring(0,picName.lastIndexOf("."));
                                    }
                                    AppUtils.writeBytes(cursor.getBlob(1),AppPaths.getInstance(context).getPicturesDir()+"/"+picName);
                                    db.execSQL("UPDATE ZJOURNALENTRY SET  ZPICTURE =null WHERE z_pk ="+cursor.getInt(2));
                                }catch (OutOfMemoryError ex) {
                                    // skip pictures too large to move
                                }
                            }

                        } catch (Exception ex) {
                            AndroidUtils.reportException(ex, false);
                        }finally{
                            AndroidUtils.closeCursor(cursor);
                        }

                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }

                if(oldVersion <= 14){
                    try{
                        // Rows that had no file name get an empty string instead of null, so later
                        // LIKE and NOT LIKE filters on ZIMAGEFILENAME compare against a string.
                        final String update="UPDATE ZJOURNALENTRY SET  ZIMAGEFILENAME ='' WHERE ZIMAGEFILENAME is null ";
                        try {
                            db.execSQL(update);
                        } catch (Exception ex) {
                            AndroidUtils.reportException(ex, false);
                        }finally{
                            AndroidUtils.closeCursor(null);
                        }
                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }

                if(oldVersion <= 21      ){
                    try{
                        try {
                            // Creates ZSUBJECT with a UNIQUE subject id and sets KY_NEED_MIGRATION
                            // in preferences; if the table already exists the CREATE throws and
                            // the preference is not set.
                            final String crDatabase = "CREATE TABLE ZSUBJECT ( Z_PK INTEGER PRIMARY KEY NOT NULL,     ZIDMTRIP INTEGER NOT NULL  UNIQUE , ZSBJMC VARCHAR, ZSBJSMB VARCHAR)";
                            db.execSQL(crDatabase);
                            AppPreferences.getInstance(context).putBoolean("KY_NEED_MIGRATION", true);
                        }catch (Exception ex){
                            AndroidUtils.reportException(ex, false);
                        }

                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }

                if(oldVersion <= 22      ){
                    try{
                        try {
                            final String alterToAddPackageName="ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZCITY\"  VARCHAR ";
                            db.execSQL(alterToAddPackageName);
                        }catch (Exception ex){
                            AndroidUtils.reportException(ex, false);
                        }

                    }catch(Exception ex){
                        AndroidUtils.reportException(ex, false);
                    }
                }
                if(oldVersion <= 30){
                    // Entries whose file name is exactly local_ are blanked like the null names in
                    // the version 14 step. This statement has no catch of its own, so a failure
                    // here is caught by the outer handler.
                    final String update="UPDATE ZJOURNALENTRY SET  ZIMAGEFILENAME ='' WHERE ZIMAGEFILENAME = 'local_' ";
                    db.execSQL(update);
                }

            }catch(Exception ex){
                AndroidUtils.reportException(ex, false);
            }
        }
    }

	// first step of the migration chain: copies the subject of notes linked to a poi
	private boolean migrateSubjects(TripDao tripDao){
		// Chain order is migrateSubjects, copyPictures, assignDefaultSubject, importSubjects, each
		// calling the next in its return statement. Without a TripDao nothing runs and false comes
		// back, so the preference that started the chain stays set and the chain is tried again on
		// the next construction.
		Cursor cursor =null;
		if(tripDao==null){
            AndroidUtils.closeCursor(null);
            return false;
        }
		try {
			final String update="UPDATE ZJOURNALENTRY SET  ZSUBJECTIDMTRIP ='";
			// For every note (ztype 2) linked to a place, its subject id is copied onto all
			// entries with the same ZPOIIDMTRIP, so pictures and notes at one place share a
			// subject; if several notes share a place, the last one read decides.
			final String sql="SELECT ZPOIIDMTRIP,ZSUBJECTIDMTRIP  FROM ZJOURNALENTRY  where zjournalentry.ZPOIIDMTRIP>0 and zjournalentry.ztype=2";
			cursor = db.rawQuery(sql,null);
			while(cursor!=null && cursor.moveToNext()){
				try{						
					db.execSQL(update+cursor.getInt(1)+"' WHERE ZPOIIDMTRIP ="+cursor.getInt(0));
				}catch(Exception ex){
					// skip entries that can't be updated
				}
			}
		}catch(Exception ex){
			AndroidUtils.reportException(ex, false);
		}
		finally{
			AndroidUtils.closeCursor(cursor);
		}
		return copyPictures(tripDao);
	}
	
	/**
	 * Copies every subject from tripDao.getSubjectColors(), each a String[] of id, colour and
	 * symbol, into ZSUBJECT, deleting any old row for that id first. IS_FREE_MTRIP_GUIDES and
	 * IS_PAID_COUPON_PERIOD are cleared only after the loop, so a null tripDao throws before that
	 * and leaves both flags set. Always returns false.
	 */
	private boolean importSubjects(TripDao tripDao){
		try{
				ContentValues value = new ContentValues();
			
			Iterator it= tripDao.getSubjectColors().iterator();
			while (it.hasNext()) {
					String[] values = (String[]) it.next();
					try{
						// The same map is reused for every row; the three puts overwrite the same
						// keys each time, so nothing from an earlier subject is carried over.
						value.put("ZIDMTRIP", values[0]);
						value.put("ZSBJMC", values[1]);
						value.put("ZSBJSMB", values[2]);
						
						db.execSQL("delete from  ZSUBJECT where ZIDMTRIP = "+values[0]);
						db.insertWithOnConflict("ZSUBJECT", null, value, SQLiteDatabase.CONFLICT_REPLACE);
					}catch(Exception ex){
						AndroidUtils.reportException(ex, false);
					}
			}
			// migration done
			AppPreferences.getInstance(context).putBoolean("IS_FREE_MTRIP_GUIDES", false);
			AppPreferences.getInstance(context).putBoolean("IS_PAID_COUPON_PERIOD", false);
			
		}catch(Exception ex){
			AndroidUtils.reportException(ex, false);
		}finally{
			AndroidUtils.closeCursor(null);
		}
		return false;
	}
	/**
	 * Removes every entry whose file name starts with thb and clears IS_FREE_MTRIP_GUIDES_V2 so
	 * the step runs once; if the delete throws, the flag stays set and the step repeats on the
	 * next construction. Always returns false.
	 */
	private boolean deleteThumbEntries(){
		try{
			
			final String deleteThumbEntries="delete from  ZJOURNALENTRY where ZIMAGEFILENAME like 'thb%'";
			db.execSQL(deleteThumbEntries);
			AppPreferences.getInstance(context).putBoolean("IS_FREE_MTRIP_GUIDES_V2", false);
		}catch(Exception ex){
			AndroidUtils.reportException(ex, false);
		}finally{
			AndroidUtils.closeCursor(null);
		}
		return false;
	}
	/**
	 * Renames each distinct entry image from its getJournalPicPath location to
	 * getJournalPicDir()/name. IS_FREE_MTRIP_GUIDES_V22 is cleared in finally, so the step runs
	 * once whether or not each rename succeeds. Returns true.
	 */
	private boolean moveImageFiles(){
		try{
			ArrayList<String> filesName= getImageFileNames();
			if(!filesName.isEmpty()){				
				for(String name:filesName){
					File source = new File(AppPaths.getInstance(context).getJournalPicPath(name));
					File destination = new File(AppPaths.getInstance(context).getJournalPicDir()+"/"+name);
					source.renameTo(destination);
				}
			}
		}catch(Exception ex){
			AndroidUtils.reportException(ex, false);
		}finally{
			AndroidUtils.closeCursor(null);
			AppPreferences.getInstance(context).putBoolean("IS_FREE_MTRIP_GUIDES_V22", false);
		}
		return true;
	}
	/**
	 * Gives every picture (ztype 1) not linked to a place (ZPOIIDMTRIP below 1) the default
	 * subject 900002, the same id saveEntry assigns to new pictures without a subject, then hands
	 * on to importSubjects.
	 */
	private boolean assignDefaultSubject(TripDao tripDao){
		Cursor cursor = null;
		try {
			final String sql="SELECT Z_PK  FROM ZJOURNALENTRY  where zjournalentry.ZPOIIDMTRIP<1 and zjournalentry.ztype=1";
			final String update="UPDATE ZJOURNALENTRY SET  ZSUBJECTIDMTRIP ='900002' WHERE z_pk =";
			cursor = db.rawQuery(sql,null);
			while(cursor!=null && cursor.moveToNext()){
				try{	
						int pk = cursor.getInt(0);
						db.execSQL(update+String.valueOf(pk));
				}catch(Exception ex){
					// skip entries that can't be updated
				}
			}
		}catch(Exception ex){
			AndroidUtils.reportException(ex, false);
		}
		finally{
			AndroidUtils.closeCursor(cursor);
		}
		return importSubjects(tripDao);
	}
	/**
	 * Whatever happens to the file work inside, the method always goes on to assignDefaultSubject,
	 * so errors here never stop the later steps of the chain.
	 */
	private boolean copyPictures(TripDao tripDao){
		Cursor destinationCursor = null;
		try{
			ArrayList<String> fileNames = getImageFileNames();
			
			if(!fileNames.isEmpty()){
				File source = null;
				File destination = null;
			String sql="SELECT distinct(ZCITY)  FROM ZJOURNAL";
			destinationCursor = db.rawQuery(sql,null);
			while(destinationCursor!=null && destinationCursor.moveToNext()){
			try{
				String destinationDirPath =AppPaths.getInstance(context).getPicturesDir();
				if(!(new File(destinationDirPath).exists())){
					continue;
				}
				
				for(String fName : fileNames){
					destination = new File(destinationDirPath+"/"+stripExtension(fName));
					if(!destination.exists()){
						continue;
					}
					source = new File(AppPaths.getInstance(context).getJournalPicPath(fName));
					AppUtils.copyFile(source, destinationDirPath+"/"+stripExtension(fName));
					destination.delete();
				}
			}catch(Exception ex){
				// skip pictures that can't be copied
			}
			}
			
				
			}
		}catch(Exception ex){
			AndroidUtils.reportException(ex, false);
		}finally{
			AndroidUtils.closeCursor(destinationCursor);
		}
		return assignDefaultSubject(tripDao);
	}
	/**
	 * Returns each distinct ZIMAGEFILENAME across all journals and users, entries without a
	 * picture included; on a query error the names read so far are returned.
	 */
	private ArrayList<String> getImageFileNames(){
		ArrayList<String> fileNames = new ArrayList<String>();
		Cursor cursor = null;
		try{
			final String sql="SELECT distinct(ZIMAGEFILENAME)  FROM ZJOURNALENTRY ";
			cursor = db.rawQuery(sql,null);
			while(cursor!=null && cursor.moveToNext()){
				fileNames.add(cursor.getString(0));
			}
		}catch(Exception ex){
			AndroidUtils.reportException(ex, false);
		}finally{
			AndroidUtils.closeCursor(cursor);
		}
		return fileNames;
	}
	/**
	 * Cuts at the last dot only when it is not the first character: "a.b.jpg" gives "a.b",
	 * ".hidden" comes back unchanged and null stays null.
	 */
	private static String stripExtension (String str) {
		// Handle null case specially.
		if (str == null) return null;
		
		// Get position of last '.'.
		int pos = str.lastIndexOf(".");
		
		// Cut the string before the last '.'.
		if (pos > 0) return str.substring(0, pos);
		
		// If there wasn't any '.' just return the string as is.
		return str;
	}
     
	/**
	 * Writes the bitmap as JPEG at quality 100, creating the file first when missing and
	 * overwriting it otherwise. Returns false for a null bitmap, a write error or a failing close;
	 * the boolean returned by compress is not looked at.
	 */
	public static boolean saveBitmap(Bitmap bitmap, File file) {
		if (bitmap == null) {
			return false;
		}

		FileOutputStream fos = null;
		try {
			if (!file.exists()) {
				AppUtils.createFileIfMissing(file);
			}
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (Throwable ex) {
			AndroidUtils.reportException(ex, false);
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Throwable ex) {
				return false;
			}
		}
		return true;
	}

    /**
     * Passes the where string to SQLite as raw SQL with no bound arguments and lets exceptions
     * reach the caller; the shared values map is not involved.
     */
    public final int updateRows(String entity,String where,ContentValues value) throws Throwable{
		return db.update(entity,  value, where, null);
		
	}
    
    /**
     * Besides closing the database it drops the context, so userFilter() and every method using
     * context or db fail afterwards; the instance cannot be reused.
     */
    public void close(){
    	if(db!=null){
    		db.close();
    		db=null;
    	}
    	context=null;
    	SQLiteDatabase.releaseMemory();
    }
    
    public int getUserId(){
    	return userId;
    }

    /**
     * A missing database file is created through the helper and all four migration flags are set
     * false, since there is nothing to migrate. For an existing file whose version differs from
     * VER_NEW, the helper runs onUpgrade and IS_PAID_COUPON_PERIOD is set true, which starts the
     * full migration chain below. Any exception is reported and can leave db or userId unset.
     */
    public  JournalDao(Context context,TripDao tripDao){
    	try{
    		this.context = context;
            dbPath = AppPaths.getInstance(context).getDataDir()+"/users_article";
            
             AppUtils.ensureParentDirExists(new File(dbPath));
             
             AppPreferences appPreference=AppPreferences.getInstance(context);
  
             // Only tells whether the database file is already on disk; this value is what gets
             // written into the migration flags below.
             boolean isFreeMtripGuides = new File(dbPath).exists();
             if(!isFreeMtripGuides){
            	 // new database: nothing to migrate
            	 db = new JournalDbHelper(context).getWritableDatabase();
            	 AppPreferences.getInstance(context).putBoolean("IS_FREE_MTRIP_GUIDES", isFreeMtripGuides);
            	 appPreference.putBoolean("IS_PAID_COUPON_PERIOD", isFreeMtripGuides);
            	 appPreference.putBoolean("IS_FREE_MTRIP_GUIDES_V2", isFreeMtripGuides);
            	 appPreference.putBoolean("IS_FREE_MTRIP_GUIDES_V22", isFreeMtripGuides);
            	 
             }else{
            	 // The file is opened directly just to read its version; reopening through the
            	 // helper is what makes onUpgrade run.
            	 db = SQLiteDatabase.openOrCreateDatabase(new File(dbPath), null);
            	 if(db.getVersion()!=JournalDbHelper.VER_NEW){
                	 db.close();
                	 db = new JournalDbHelper(context).getWritableDatabase();
                	 db.setVersion(JournalDbHelper.VER_NEW);
                	 appPreference.putBoolean("IS_PAID_COUPON_PERIOD", isFreeMtripGuides);
                 }
                 // run the pending migration steps
                 boolean isPaidCouponTime = appPreference.getBoolean("IS_PAID_COUPON_PERIOD", false);
                 if(isPaidCouponTime){
                	 migrateSubjects(tripDao);            	 
                 }else{
                	 boolean needImport = appPreference.getBoolean("IS_FREE_MTRIP_GUIDES", isPaidCouponTime);
                	 if(needImport){
                		 importSubjects(tripDao);            	
                	 }else{
                		 needImport = appPreference.getBoolean("IS_FREE_MTRIP_GUIDES_V2", isPaidCouponTime);
                    	 if(needImport){
                    		 deleteThumbEntries();
                    	 }
                	 }
                 }
                 // The image move is independent of the branch above and runs whenever its own
                 // flag is true.
                 boolean needImport = appPreference.getBoolean("IS_FREE_MTRIP_GUIDES_V22", false);
                 if(needImport){
                		 moveImageFiles();
                	 }
                 
             }                

 			 // Must be set before the first userFilter() call, since every user-scoped query
 			 // embeds this value.
 			 userId =  appPreference.loadUser(this.context).rank;
 		
 			 // The translated guide name stored here is what createMainJournal later formats into
 			 // the default main journal name.
 			 if(tripDao!=null)
 				appPreference.putString("HACK_ZCITY_ZNAME_VALUE", GuideQueries.getSelectedTranslatedName(tripDao));
    	}catch(Exception ex){
    		AndroidUtils.reportException(ex, false);
    	}
    }
    
    /**
     * Sets the bitmap as the marker's icon, and saveEntry then writes it to the picture file named
     * by poi.sourceId. Errors are swallowed and the marker comes back with the icon set either
     * way.
     */
    public MapMarker saveEntryWithBitmap(MapMarker poi,Bitmap poiImage,ItemStore itemStore,TripDao tripDao){
    	clearValues();
    	try{
    		
    	
    		poi.icon =poiImage;
    		poi = saveEntry(poi, itemStore, tripDao);
    		
    	}catch(Throwable ex){
    		
    	}
    	finally
		{
			clearValues();
		}
		
    	return  poi;
    }
    /**
     * Fields map to columns as: sourceId to ZIMAGEFILENAME, subtitle to ZPOINAME, label to ZTEXT,
     * order to ZTYPE, rank to ZPOIIDMTRIP, sequence to ZSUBJECTIDMTRIP, duration to ZPOIIDSHARE,
     * groupId to ZIDSHARE, address to ZCATEGORYNAME, selected to ZSHOULDSHAREONFACEBOOK,
     * orderIndex to ZJOURNAL, timePattern to ZPOIIDLOCAL, datePattern to ZIDLOCAL, and kind is the
     * Z_PK; entryFromCursor reads the same fields back. The marker is returned, possibly with
     * orderIndex and sequence filled in.
     */
    private MapMarker saveEntry(MapMarker poi,ItemStore itemStore,TripDao tripDao){
    	clearValues();
			try{	
				
				// The first save after PREF_IS_NEW_JOURNAL is set creates a fresh main journal,
				// which clears ZISMAIN on every other journal; the preference is then reset so
				// this happens once.
				if(AppPreferences.getInstance(context).getBooleanPref("PREF_IS_NEW_JOURNAL")){
					saveJournal(createMainJournal(), itemStore);
					AppPreferences.getInstance(context).putBoolean("PREF_IS_NEW_JOURNAL",false);
    		
				}
				
				// Entries without a journal go to the main journal, created on demand, and
				// orderIndex then holds its Z_PK.
				if(poi.orderIndex<=0){
					Journal j = getMainJournal(true, itemStore);
					poi.orderIndex = j.id;
				
				}	
				
				Bitmap bitmapToSave = poi.icon;	
				String imageFileNameToSave = poi.sourceId;
											
				// The picture is written before any database change, using tripDao's context for
				// the path, so a null tripDao throws here and the entry is not saved; a null icon
				// only makes saveBitmap return false.
				saveBitmap(bitmapToSave, new File(AppPaths.getInstance(tripDao.context).getJournalPicPath(imageFileNameToSave)));
				
				values.put("ZISFULLPICTURE", 1);       		
				values.put("ZPOINAME", poi.subtitle);
				values.put("ZTEXT", poi.label);
				values.put("ZIMAGEFILENAME", AppUtils.emptyIfNull(poi.sourceId));
                values.put("ZTYPE", poi.order);
                values.put("ZPOIIDMTRIP", poi.rank);
                
                // pictures without subject get the default one
                if(poi.sequence<=0 && poi.order==1){
                	poi.sequence = 900002;
                }
         	
                try{
                	// Colour and symbol are cached in ZSUBJECT only when the subject config has a
                	// non-blank symbol. The colour keeps its low 24 bits as six hex digits, e.g.
                	// 0xFF3366CC becomes "#3366CC", and the old row for the id is deleted first. A
                	// failure here is reported and the entry is still saved.
                	if(poi.sequence>0){                	
                		FilterCriteria criterias = GuideSubject.loadSubjectConfig(tripDao, poi.sequence);
                		String subjectSmb = criterias.symbol;
                		
                		boolean isSbmEmpty = AppUtils.isBlank(subjectSmb);
                		if(!isSbmEmpty){
                			ContentValues value = new ContentValues();                	
                			value.put("ZIDMTRIP", poi.sequence);
                			String color=String.format("#%06X", 0xFFFFFF & criterias.color);
                			value.put("ZSBJMC", color);
                			value.put("ZSBJSMB", subjectSmb);
                			db.execSQL("delete from  ZSUBJECT where ZIDMTRIP = "+poi.sequence);
                			db.insertWithOnConflict("ZSUBJECT", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                		}
                	}
           		
           		
                }catch(Exception ex){
                	AndroidUtils.reportException(ex, false);
                }
                
                values.put("ZPOIIDSHARE", poi.duration);       		
                values.put("ZSUBJECTIDMTRIP", poi.sequence);       		
                values.put("ZIDSHARE", poi.groupId);       		
                values.put("ZCATEGORYNAME", poi.address);       		
                values.put("ZCATEGORYIDMTRIP", poi.categoryId);
                values.put("ZSHOULDSHAREONFACEBOOK", poi.selected);
                values.put("ZJOURNAL", poi.orderIndex);       		
                values.put("ZDATE", poi.getTimeMillis());
                values.put("ZLATITUDE", poi.getLatitude());
                values.put("ZLONGITUDE", poi.getLongitude());
                if(poi.time!=null){
                	values.put("ZSHAREDAT", poi.time.getTime());
                }
                
                // ZUPDATEDAT gets AppUtils.todayStartMillis(), while ZDATE and ZCREATEDAT both
                // take the marker's own time.
                long createAt = AppUtils.todayStartMillis();
                
                values.put("ZUPDATEDAT", createAt); 	                
                // Local ids are generated only when the marker has none, so an update keeps the
                // ids it was read with.
                values.put("ZPOIIDLOCAL", (poi.timePattern==null || poi.timePattern.length()<=0)? AppUtils.newApoiId() :poi.timePattern);
                values.put("ZIDLOCAL", (poi.datePattern==null || poi.datePattern.length()<=0)? AppUtils.newAaLocalId() : poi.datePattern);
                values.put("ZCREATEDAT", poi.getTimeMillis());
                 
        		// if its existing poi entry, update it in database else create new one
                boolean hasJournalEntry =false;
        		// A positive kind is tried as an update by Z_PK; when no row matches, or kind is 0
        		// or negative, the entry is inserted instead, and only an insert sends the
        		// analytics event and starts auto sync.
        		if(poi.kind>0){
        			int entryId = poi.kind;
        			
        			int recordsUpdated = db.update("ZJOURNALENTRY", values, "z_pk="+entryId, null);
        			if(recordsUpdated>0){
        				hasJournalEntry = true;
        			}
        			
        		}
        		// The sync request is made for updates and inserts alike, before the insert runs.
        		AppPreferences.requestUserSyncJ(context);
        		if(!hasJournalEntry){
        			db.insert("ZJOURNALENTRY", null, values);
        			if(itemStore!=null){
     	        		String action="";
        				// Type 1 logs "Picture", type 2 logs "Note" and other types log an empty
        				// action; a positive place id overrides all of these, so a note at place
        				// 15 is logged as "Check-in".
        				int type = poi.order;
        				switch(type){
        				case 1:
        					action="Picture";
        					break;
        				case 2:
        					action="Note";
        				}
        				if(poi.rank>0)action="Check-in";
    	    			itemStore.sendAnalyticsEvent("add", action, null, true);
    	    			SyncLauncher.startAutoSync(context);
    	    		}
        		}
        		
        		
    		}catch(Throwable ex){    			
    		}
    		finally
    		{
    			clearValues();
    		}
    	
    	return poi;
    }
    
    /**
     * Changes every entry whose file name contains the given name with local_ and thb_ removed,
     * e.g. thb_abc.jpg matches '%abc.jpg%' and updates both the local_ and the thb_ row. Single
     * quotes are doubled for SQL; true when at least one row changed, and a null name throws
     * inside the try and yields false.
     */
    public boolean updateEntryLocation(String imageFileName,double latitude,double longitude){
    	clearValues();
        boolean valid=false;
    	try{
    		
    		AppPreferences.requestUserSyncJ(context);
            values.put("ZLATITUDE", latitude);
            values.put("ZLONGITUDE", longitude);
            
            int rowCount = db.update("ZJOURNALENTRY", values, " ZIMAGEFILENAME like '%"+imageFileName.replace("thb_", "").replace("local_", "").replace("'", "''")+"%'", null);
        		if(rowCount>0) valid=true;
        		
    		}catch(Throwable ex){
    			
        		
    		}finally{
    			clearValues();
    		}   	
    	
    	return valid;
    }
    private void clearValues(){
    	if(values != null && values.size()>0){
    		values.clear();
    	}
    }
    
    /**
     * Z_PK of the main journal visible to this user and package, or -1 when there is none or the
     * query fails.
     */
    public final int getMainJournalId() {
		Cursor cursor = null;
		try {
			final String columns[] = new String[]{"Z_PK"};
			cursor = db.query(true, "ZJOURNAL", columns, "ZISMAIN=1"+userFilter(), new String[]{}, null, null, null, null);		
			if (cursor == null || !cursor.moveToFirst()) {
				return -1;
			}
			return cursor.getInt(0);
		} catch (Throwable ex) {
		}
		finally{
			 AndroidUtils.closeCursor(cursor);
		}
		return -1;
	}
    /**
     * Returned text starts with " and " so it can be appended to any where clause that reaches
     * ZJOURNAL by that name: it keeps rows owned by userId or with no owner (null, 0 or -1) and
     * adds packageFilter().
     */
    public final String userFilter(){
    	return " and (ZJOURNAL.zuserid="+userId +" or ZJOURNAL.zuserid is null or ZJOURNAL.zuserid =0 or ZJOURNAL.zuserid =-1 )  " +packageFilter();
    	
    }
    /**
     * ZPKG matches by containment, so with package com.example.app a stored com.example.app.pro
     * passes too; null or empty ZPKG also passes.
     */
    private String packageFilter(){
    	return " and (ZJOURNAL.zpkg like '%"+context.getPackageName()+"%' or ZJOURNAL.zpkg is null or ZJOURNAL.zpkg like '' )";
    	
    }
    /**
     * One row per journal with name, note, picture and place-note counts, first and last entry
     * dates and newest picture name, newest journal first. GROUP BY and ORDER BY ride inside the
     * selection because query() puts it after WHERE and gets no order clause; the
     * ZJOURNALENTRY.z_pk>0 test leaves out journals without entries. Null on error; the caller
     * closes the cursor.
     */
    public final Cursor queryJournals(){
    	try{
    		 return query("ZJOURNAL", "left join ZJOURNALENTRY on ZJOURNALENTRY.zjournal=zjournal.z_pk", new String[]{"distinct(ZJOURNAL.Z_PK)  as _id","ZJOURNAL.zname", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=2  and zjournalentry.ztext not null and zjournalentry.ztext not like ''  ) as numberNote", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=1) as numberNotePicture", "(select min(zjournalentry.zdate) from zjournalentry where  zjournalentry.zjournal=zjournal.z_pk ) as minDate", "(select  max(zjournalentry.zdate) from zjournalentry where  zjournalentry.zjournal=zjournal.z_pk ) as maxDate",
                    "(select zjournalentry.ZIMAGEFILENAME from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=1 order by zjournalentry.zdate desc limit 1) as picture","(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ZPOIIDMTRIP>0 and zjournalentry.ztype=2     ) as numberNotePlace"  } ,
    				"ZJOURNALENTRY.z_pk>0  "+userFilter()+" group by ZJOURNAL.Z_PK ORDER BY zjournal.zcreatedat desc", null);
    	}catch(Throwable ex){
    		
    	}
    	return null;
    }
    
    /**
     * Builds "select p1,p2 from entity join where selection ORDER BY orderBy" as raw SQL with no
     * bound arguments; a null selection or orderBy drops that clause. Example: ("T", "",
     * {"a","b"}, "x=1", null) gives "select a,b from T  where x=1". The caller owns the returned
     * cursor and must close it; errors are reported and give null.
     */
    public final Cursor query(String entity,final String joinClause,final String[] projectionIn,final String selection,String orderBy) {
    	try{
    		 StringBuilder query = new StringBuilder();
 	        query.append("select ");

 	        final int projLength = projectionIn.length;

 	        for (int i = 0; i < projLength; i++) {
 	            query.append(projectionIn[i]);
 	            if (i != projLength - 1) {
 	                query.append(",");
 	            }
 	        }

 	        query.append(" from " + entity + " "+joinClause);
 	        if (selection != null) {
 	            query.append(" where ");
 	            query.append(selection);
 	        }
 	        if (orderBy != null) {
 	            query.append(" ORDER BY "+orderBy);
 	        }

 	        final String sql = query.toString();
 	        return db.rawQuery(sql, null);
    	}catch(Throwable ex){
            AndroidUtils.reportException(ex, false);
    	}
    	return null;
    }
    /**
     * Counts one day of the main journal: place notes, pictures and notes with text, skipping
     * entries at latitude or longitude -500.0. The window starts at the calendar time after
     * clearTimeOfDay and ends 23 hours 59 minutes later, tested on ZCREATEDAT. Returns {place,
     * photo, caption}, or {0,0,0} when no main journal row is found or on error.
     */
    public final int [] getDayCounts(long currentDate){
    	Cursor journalCursor = null;
    	try{
    		Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDate);

            AppUtils.clearTimeOfDay(calendar);
            long metricStart = calendar.getTimeInMillis();		

            calendar.add(Calendar.HOUR, 23);
            calendar.add(Calendar.MINUTE, 59);
            long metricEnd = calendar.getTimeInMillis();
            int placeCount = 0;
            int photoCount = 0;
            int captionCount = 0;
            
            final String andCondition="  and ZJOURNALENTRY.z_pk>0 and ZJOURNALENTRY.ZCREATEDAT BETWEEN "+metricStart+" AND "+metricEnd;
            journalCursor = query("ZJOURNAL", "left join ZJOURNALENTRY on ZJOURNALENTRY.zjournal=zjournal.z_pk", 
            					new String[]{"(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ZPOIIDMTRIP >0  and zjournalentry.ztype=2"+andCondition+" and  zjournalentry.ztext not null and zjournalentry.zpoiname not like '' and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNotePlace", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and  zjournalentry.ztype=1"+andCondition+" and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNotePicture", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and  zjournalentry.ztype=2"+andCondition+" and  zjournalentry.ztext not null and zjournalentry.ztext not like '' and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNote"}, 
            					" ZJOURNAL.zismain=1"+userFilter(), "zjournal.zcreatedat");
            // Each column is already a whole-journal count from a subquery, so only the first row
            // is read although the join yields one row per entry.
            if (journalCursor != null && journalCursor.moveToFirst()) {
            	placeCount += journalCursor.getInt(0);
			    photoCount += journalCursor.getInt(1);
			    captionCount += journalCursor.getInt(2);
			    return new int[]{placeCount,photoCount,captionCount};
			}
    	}catch(Throwable e){
    	}finally{
			AndroidUtils.closeCursor(journalCursor);
		}
    	return new int[]{0,0,0};
    }
    /**
     * For the oldest entry of the main journal returns {true, journal has a package name, journal
     * has a positive share id}; null when the main journal has no entries or on error.
     */
    public final Boolean [] getFirstEntryFlags(){
    	Cursor journalCursor = null;
    	try{
    		journalCursor = query("ZJOURNALENTRY", "left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ",  new String[] {"ZJOURNALENTRY.Z_PK","ZJOURNAL.zpkg","ZJOURNAL.ZIDSHARE" }, "zjournal.zismain=1 "+userFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");
    		if (journalCursor != null && journalCursor.moveToFirst()) {
    			return new Boolean[]{true,!AppUtils.isBlank(journalCursor.getString(1)),journalCursor.getInt(2)>0};
    		}
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}finally{
			AndroidUtils.closeCursor(journalCursor);
		}
    	return null;
    }
    /**
     * Builds an unsaved main journal owned by the current user, named by formatting the
     * My_Trip_Journal string with the guide name the constructor stored; id keeps the Journal
     * default.
     */
    private Journal createMainJournal(){
    	Journal journal = new Journal();
		journal.main = true;
		String name = AppPreferences.getInstance(context).getString("HACK_ZCITY_ZNAME_VALUE");
		name = context.getString(R.string.My_Trip_Journal___STRING,name);
		journal.name = name;
		journal.userId = userId;
		return journal;
    }
    /**
     * When no main journal exists and createIfNeed is true, the default one is saved and the query
     * runs once more with createIfNeed false, so the recursion stops after one level. If that save
     * failed, or on any error, the unsaved default object is returned.
     */
    public  final Journal getMainJournal(boolean createIfNeed,ItemStore itemStore) {
        Cursor cursor = null;
        Journal journal = createMainJournal();
        try {
            final String columns[] = new String[]{"Z_PK", "ZNAME"};
            cursor = db.query(true, "ZJOURNAL", columns, "zismain=1"+userFilter(), new String[]{}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                journal.id = cursor.getInt(0);
                journal.name = cursor.getString(1);
            }
            else if (createIfNeed) {
                saveJournal(journal, itemStore);
                journal = getMainJournal(false, null);
            }
            return journal;
        }catch(Throwable ex){
            return journal;
        }finally{
        	 AndroidUtils.closeCursor(cursor);
        }
    }
    
    /**
     * Saving a main journal first clears ZISMAIN on all rows, not only this user's, so at most one
     * main journal remains. Every save stamps a new ZIDLOCAL plus ZPKG, ZCITY and zuserid. A
     * positive id that matches no row falls through to an insert; the result tells whether a row
     * was written.
     */
    private boolean saveJournal(Journal journal,ItemStore itemStore){
    	boolean valid=false;
    	try{
    		if(journal.main)
    			clearMainJournalFlag();
    		clearValues();
    		values.put("ZNAME", journal.name);
    		values.put("ZIDSHARE", journal.shareId);
    		values.put("zuserid", userId);
    		values.put("zismain", (journal.main? 1:0));
    		if(journal.sharedAt!=null){
    			values.put("ZSHAREDAT", journal.sharedAt.getTime());
    		}
    		long createAt = AppUtils.todayStartMillis();
    		values.put("ZUPDATEDAT", createAt); 	
    		values.put("ZCREATEDAT", journal.getTimeMillis());
    		values.put("ZPKG", context.getPackageName());
            AppSettings.getInstance(context);
            values.put("ZCITY", AppSettings.getAppNameLower());
    		values.put("zidlocal", AppUtils.newLocalId());
    		
    		if(journal.id>0){
    			int entryId = journal.id;
    			int recordsUpdated = db.update("ZJOURNAL", values, "z_pk="+entryId, null);
    			if(recordsUpdated>0){
    				valid = true;
    			}
    		}
    		if(!valid){
    			if(db.insert("ZJOURNAL", null, values)>0){
					valid = true;
				}
    			if(itemStore!=null){
    				itemStore.sendAnalyticsEvent("Journal", "create", "", true);
    			}
    		}
    		
    	}catch(Throwable ex){
    	}
    	finally{
    		clearValues();	
    	}
    	return valid;
    }
    
    /**
     * Decodes the picked image at half width and height, turns it upright from its EXIF
     * orientation and saves it through saveEntry. Orientation 6, 3 and 8 give 90, 180 and 270
     * degrees; other values leave it as is. Example: a 4000×3000 photo with orientation 6 becomes
     * a 1500×2000 icon. A null path, a null stream or a failed decode is swallowed and the marker
     * comes back unsaved.
     */
    public final MapMarker saveEntryFromUri(MapMarker poi,Uri imageURI,Context activity,ItemStore itemStore,TripDao tripDao){
    	try{
    		String path = AndroidUtils.getPathFromUri(imageURI, activity);
            android.support.media.ExifInterface exif = new android.support.media.ExifInterface(path);
            int orientation = exif.getAttributeInt("Orientation", 1);

            int rotate = 0;
            if (orientation == 6) {
                rotate = 90;
            }
            else if (orientation == 3) { 
                rotate = 180;
            }
            else if (orientation == 8) {
                rotate = 270;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            if (imageURI != null) {

                // The stream is opened twice because the bounds-only decode consumes it; the
                // second stream feeds the real decode.
                InputStream input = activity.getContentResolver().openInputStream(imageURI);
                if (input == null) {
                    return poi;
                }

                BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                onlyBoundsOptions.inJustDecodeBounds=true;
                BitmapFactory.decodeStream(input,null,onlyBoundsOptions);

                final BitmapFactory.Options options = new BitmapFactory.Options();                
                options.inTempStorage = new byte[16 * 1024];
                options.inSampleSize = 2; 
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inJustDecodeBounds = false;
                options.inDither = true;
                if (input != null) {
                    input.close();
                }

                input = activity.getContentResolver().openInputStream(imageURI);
                poi.icon = BitmapFactory.decodeStream(input, null, options);
                
                poi.icon = Bitmap.createBitmap(poi.icon, 0, 0, poi.icon.getWidth(), poi.icon.getHeight(),
                        matrix, true);
                if (input != null) {
                    input.close();
                }
            }
            
            poi = saveEntry(poi, itemStore, tripDao);
            
            return poi;
    	}catch(Throwable ex){
    	}finally{
    		clearValues();
    	}
    	return poi;
    }
   
    /**
     * Goes through saveEntry, so a poi.kind matching an existing Z_PK updates that row and
     * anything else inserts; errors are swallowed.
     */
    public final  MapMarker updateEntry(MapMarker poi,ItemStore itemStore,TripDao tripDao){
    	clearValues();
    	try{
    		poi=saveEntry(poi, itemStore, tripDao);
    	}catch(Throwable e){
    		
    	}finally{
    		clearValues();
    	}
    	return poi;
    }
    /**
     * True only when a main journal row exists for this user and its ZIDSHARE is positive; false
     * when there is no row or on error.
     */
    public final boolean hasMainJournalShared(){
    	boolean valid=false;
    	Cursor journalCursor = null;
    	try{
    		final String columns[] = new String[]{"ZIDSHARE"};
    		journalCursor = db.query("ZJOURNAL", columns, "zjournal.zismain=1"+userFilter(), null, null, null, null);
    		if (journalCursor != null) {
    			valid  = journalCursor.moveToFirst();
    			if(!valid){
    				return false;
    			}
    			
    			int shareId = journalCursor.getInt(0);
    			valid= shareId > 0;
    		}
    	}catch(Exception ex){
            AndroidUtils.reportException(ex, false);
            return false;
    	}finally{
			AndroidUtils.closeCursor(journalCursor);
		}
    	return valid;
    }
    
    /**
     * Reads name, share id and privacy of the main journal into the settings' name, linkCount and
     * entryCount fields in that order; null when there is no main journal or on error.
     */
    public final JournalSettingsDialog.JournalSettings getMainJournalSummary() {
        Cursor cursor = null;
        try {
            JournalSettingsDialog.JournalSettings journalSettings = new JournalSettingsDialog.JournalSettings();
            cursor = db.rawQuery("select ZNAME,ZIDSHARE,ZTRIPJOURNALPRIVACY from ZJOURNAL where zjournal.zismain=1 " + userFilter() + " limit 1 ", null);

            if (cursor == null || !cursor.moveToFirst()) {
            	return null;
            }
            journalSettings.name = cursor.getString(0);
            journalSettings.linkCount = cursor.getInt(1);
            journalSettings.entryCount = cursor.getInt(2);
            return journalSettings;
            
        }catch(Exception ex) {
        	AndroidUtils.reportException(ex, false);
		}finally{
			 AndroidUtils.closeCursor(cursor);
		}
		return null;
    }
	/**
	 * Share id of the main journal, or -1 when there is none; the limit works inside the selection
	 * because it ends up after the WHERE text.
	 */
	public final int getMainJournalShareId() {
		Cursor cursor = null;
		try {
			final String columns[] = new String[]{"ZIDSHARE"};
			cursor = db.query(true, "ZJOURNAL", columns, "ZISMAIN=1"+userFilter()+" limit 1 ", new String[]{}, null, null, null, null);		
			if (cursor == null || !cursor.moveToFirst()) {
				return -1;
			}
			return cursor.getInt(0);
		} catch (Throwable ex) {
		}
		finally{
			 AndroidUtils.closeCursor(cursor);
		}
		return -1;
	}
    /**
     * Privacy value of the main journal, or 0 when there is none or on error; stored rows default
     * to 2 from the column definition.
     */
    public final int getMainJournalPrivacy() {
		Cursor cursor = null;
		try {
			final String columns[] = new String[]{"ZTRIPJOURNALPRIVACY"};
			cursor = db.query(true, "ZJOURNAL", columns, "ZISMAIN=1"+userFilter()+" limit 1 ", new String[]{}, null, null, null, null);		
			if (cursor == null || !cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(0);
		} catch (Throwable ex) {
		}
		finally{
			 AndroidUtils.closeCursor(cursor);
		}
		return 0;
	}
    /**
     * Also stamps the main journal with the current userId, so a main journal without an owner
     * becomes this user's. A null or empty name returns false without touching the database.
     */
    public final boolean renameMainJournal(String journalName){
    	boolean valid=false;
    	if(journalName==null || journalName.length()<=0){
    		return valid;
    	}
    	try{
    		clearValues();
    		values.put("zuserid", userId);
    		values.put("zname", journalName);
    		AppPreferences.requestUserSyncJ(context);
    		int recordsUpdated = db.update("ZJOURNAL", values,  "zismain=1"+userFilter(), null);
			if(recordsUpdated>0){
				valid = true;
			}
    	}catch(Exception ex){
            AndroidUtils.reportException(ex, false);
    	}finally{
    		clearValues();
    		 AndroidUtils.closeCursor(null);
    	}
    	return valid;
    }
    /**
     * Writes the flag to the main journal matching userFilter(); false when no such row exists.
     */
    public final boolean setMainJournalPrivacy(int privacyFlag){
    	boolean valid=false;
    	
    	try{
    		clearValues();
    		values.put("ZTRIPJOURNALPRIVACY", privacyFlag);
    		int recordsUpdated = db.update("ZJOURNAL", values,  "zismain=1"+userFilter(), null);
			if(recordsUpdated>0){
				valid = true;
			}
    	}catch(Exception ex){
            AndroidUtils.reportException(ex, false);
    	}finally{
    		clearValues();
    		 AndroidUtils.closeCursor(null);
    	}
    	return valid;
    }
    
    /**
     * Sets text and ZCREATEDAT on every entry whose file name contains the given name with local_
     * and thb_ removed, so both files of a picture change together. An empty name or text returns
     * false at once.
     */
    public final boolean updateEntryTextAndDate(String imageFileName,String text,long date){
    	boolean valid=false;
    	if(imageFileName==null || imageFileName.length()<=0 || text==null || text.length()<=0){
    		return valid;
    	}
    	try{
    		clearValues();
    		values.put("ZCREATEDAT", date);
    		values.put("ztext", text);
    		
    		int recordsUpdated = db.update("ZJOURNALENTRY", values, "ZIMAGEFILENAME like '%"+imageFileName.replace("thb_", "").replace("local_", "").replace("'", "''")+"%'", null);

			if(recordsUpdated>0){
				valid = true;
			}
    	}catch(Exception ex){
            AndroidUtils.reportException(ex, false);
    	}finally{
    		clearValues();
    		 AndroidUtils.closeCursor(null);
    	}
    	return valid;
    }
   
    /**
     * Distinct days with entries in the main journal, ascending. Each ZCREATEDAT is passed through
     * a MapMarker and clearTimeOfDay, and a day is added only when an equal Date is not yet in the
     * list.
     */
    public final ArrayList<Date> getDates(){
    	ArrayList<Date> dates = new ArrayList<Date>();
    	Cursor journalEntriesCursor = null;
    	try{
    		journalEntriesCursor = query("ZJOURNALENTRY", "left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ",  new String[] {"ZJOURNALENTRY.Z_PK","ZJOURNALENTRY.zcreatedat" }, "zjournal.zismain=1"+userFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");
    		MapMarker tempPOI =new MapMarker(0);
    		Calendar c = Calendar.getInstance();
    		while(journalEntriesCursor!=null && journalEntriesCursor.moveToNext()){
    			tempPOI.setTimeMillis(journalEntriesCursor.getLong(1));
    			c.setTimeInMillis(tempPOI.getDate().getTime());
                AppUtils.clearTimeOfDay(c);
                Date d = c.getTime();
                if(!dates.contains(d))
                	dates.add(d);
    		}
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	finally{
			AndroidUtils.closeCursor(journalEntriesCursor);
		}
    	return dates;
    }
    
    /**
     * Same rows as getDates, returned as a cursor the caller must close; null on error.
     */
    public final Cursor queryEntryDates( ){
    	try{        		
    		return query("ZJOURNALENTRY", "left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ", new String[] {"ZJOURNALENTRY.Z_PK","ZJOURNALENTRY.zcreatedat" }, "zjournal.zismain=1"+userFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");    		
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	return null;
    }
    
    /**
     * True when the main journal has at least one entry; false when it has none or on error.
     */
    public final boolean hasEntries( ){
    	boolean valid=false;
    	Cursor journalEntriesCursor = null;
    	try{        		
    		
    		journalEntriesCursor = query("ZJOURNALENTRY", "left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ",  new String[] {"ZJOURNALENTRY.Z_PK" }, "zjournal.zismain=1"+userFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");
    		if(journalEntriesCursor!=null){
    			valid = journalEntriesCursor.moveToFirst();    			
    		}
    	}catch(Throwable ex){
            AndroidUtils.reportException(ex, false);
            return false;
    	}
    	finally{
			AndroidUtils.closeCursor(journalEntriesCursor);
		}
    	return valid;
    }
    
    
    /**
     * One day of main-journal entries with their subject colour and symbol, plus the journal share
     * id as ZJOURNAL_ZIDSHARE. The start goes through startOfDayMillis and the end is 23 hours 59
     * minutes after the cleared time. The caller closes the cursor.
     */
    public final Cursor queryEntriesForDay(long date){
    	try{        		
    		Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date);
            AppUtils.clearTimeOfDay(c);

            long startDate = AppUtils.startOfDayMillis(c.getTimeInMillis());

            c.add(Calendar.HOUR, 23);
            c.add(Calendar.MINUTE, 59);
            long endDate = c.getTimeInMillis();
            
            final String whereCondition = "ZJOURNAL.zismain=1  and ZJOURNALENTRY.ZCREATEDAT BETWEEN "+startDate+" AND "+endDate+userFilter();
            
    		return query("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk  left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
    				TripQueries.concatColumns(TripQueries.journalEntryColumns,"ZJOURNAL.ZIDSHARE as ZJOURNAL_ZIDSHARE"), 
    				whereCondition, "ZJOURNALENTRY.ZCREATEDAT asc");
    		
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	return null;
    }
    
    /**
     * Reads a row of TripQueries.journalEntryColumns by its ZTRIPJOURNALENTRY_ aliases and _id; a
     * cursor lacking one of them makes getColumnIndex return -1 and the read fail. ZTYPE goes to
     * the MapMarker constructor, the colour string is parsed into offset, and a null ZSHAREDAT
     * reads as 0, giving a Date at the epoch.
     */
    private static MapMarker entryFromCursor( Cursor cursor ) {   	
    	int entryId = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE"));
        final MapMarker poi =new MapMarker(entryId);
        poi.kind = cursor.getInt(cursor.getColumnIndex("_id"));
        poi.sourceId = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
        poi.label = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT"));
        poi.subtitle = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOINAME"));
        poi.rank = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDMTRIP"));
        poi.groupId = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIDSHARE"));
        poi.duration = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDSHARE"));
        poi.selected = (cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK"))==1);
        poi.orderIndex = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZJOURNAL"));
        poi.setTimeMillis(cursor.getLong(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")));
        poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZLATITUDE")));
        poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZLONGITUDE")));
        poi.time = new Date(cursor.getLong(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSHAREDAT")));
       
        poi.timePattern = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDLOCAL"));
        poi.sequence = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP"));
        poi.prefix = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSBJSMB"));
        poi.offset = AndroidUtils.parseColorSafe(cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSBJMC")));
        poi.address = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZCATEGORYNAME"));
        poi.datePattern = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIDLOCAL"));
        
        
    	return poi;
    }
    
    /**
     * Entries of one journal, newest first, leaving out names that match LIKE 'thb_%'; no
     * userFilter is added, so any journal id can be read.
     */
    public final Cursor queryJournalEntries(int journalId){
    	try{        		

    		return query("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip", TripQueries.journalEntryColumns, "zjournalentry.ZIMAGEFILENAME not like 'thb_%' and zjournal.z_pk="+journalId, "ZJOURNALENTRY.ZCREATEDAT desc");
    		
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	return null;
    }
    /**
     * Cursor over the main journal's columns for the current user; the caller closes it.
     */
    public final Cursor queryMainJournal(){
    	try{        		
    		return db.query(true,"ZJOURNAL",  new String[] {"Z_PK","ZIDSHARE", "ZCREATEDAT","ZSHAREDAT","ZUPDATEDAT","ZNAME","ZISMAIN","ZTRIPJOURNALPRIVACY","ZIDLOCAL"}, "zismain=1"+userFilter(), new String[] {}, null, null, null, null);
    		
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	return null;
    }
    
    /**
     * Main-journal entries at one place, newest first, with the image name aliased as
     * ZJOURNALENTRY_ZIMAGEFILENAME and ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL; no subject columns
     * are joined.
     */
    public final Cursor queryEntriesByPoi(int poiId){
    	try{
    			return query("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk", new String[] {"ZJOURNALENTRY.Z_PK as _id","ZJOURNALENTRY.zcreatedat","ZJOURNALENTRY.ZTYPE","ZJOURNALENTRY.ZIMAGEFILENAME as ZJOURNALENTRY_ZIMAGEFILENAME","ZJOURNALENTRY.ZTEXT","ZJOURNALENTRY.ZPOINAME","ZJOURNALENTRY.ZPOIIDMTRIP","ZJOURNALENTRY.ZIDSHARE","ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK","ZJOURNALENTRY.ZJOURNAL","ZJOURNALENTRY.ZLATITUDE","ZJOURNALENTRY.ZLONGITUDE","ZJOURNALENTRY.ZSHAREDAT","ZJOURNALENTRY.ZUPDATEDAT","ZJOURNALENTRY.ZPOIIDLOCAL","ZJOURNALENTRY.ZSUBJECTIDMTRIP","ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL"}, "ZJOURNAL.zismain=1  and zjournalentry.ZPOIIDMTRIP= "+poiId+userFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	return null;
    }
    /**
     * Same projection as queryEntriesByPoi, matching place names that contain the given text with
     * quotes doubled; a null name throws inside the try and gives null.
     */
    public final Cursor queryEntriesByName(String name){
    	try{    		
    			return query("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk", new String[] {"ZJOURNALENTRY.Z_PK as _id","ZJOURNALENTRY.zcreatedat","ZJOURNALENTRY.ZTYPE","ZJOURNALENTRY.ZIMAGEFILENAME as ZJOURNALENTRY_ZIMAGEFILENAME","ZJOURNALENTRY.ZTEXT","ZJOURNALENTRY.ZPOINAME","ZJOURNALENTRY.ZPOIIDMTRIP","ZJOURNALENTRY.ZIDSHARE","ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK","ZJOURNALENTRY.ZJOURNAL","ZJOURNALENTRY.ZLATITUDE","ZJOURNALENTRY.ZLONGITUDE","ZJOURNALENTRY.ZSHAREDAT","ZJOURNALENTRY.ZUPDATEDAT","ZJOURNALENTRY.ZPOIIDLOCAL","ZJOURNALENTRY.ZSUBJECTIDMTRIP","ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL"}, "ZJOURNAL.zismain=1  and zjournalentry.ZPOINAME like '%"+name.replaceAll("'", "''")+"%'"+userFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	return null;
    }
    
    /**
     * Adds one map item per main-journal entry of the day whose coordinates are not -500.0, newest
     * first, and returns the same list. Columns are read by position, so the projection order must
     * stay: 0 Z_PK, 2 ZTYPE, 3 image name, 5 place name, 10 latitude, 11 longitude, 15 subject id,
     * 17 colour, 18 symbol.
     */
    public final  List<org.mapsforge.android.maps.c.f> loadMapMarkers(long currentDate,List<org.mapsforge.android.maps.c.f> poiItems,BaseMapView mapView  ){
    	Cursor cursor = null;
    	try{
    		Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDate);
            AppUtils.clearTimeOfDay(calendar);

            long startDate = AppUtils.startOfDayMillis(calendar.getTimeInMillis());
            calendar.add(Calendar.HOUR, 23);
            calendar.add(Calendar.MINUTE, 59);
            long endDate = AppUtils.startOfDayMillis(calendar.getTimeInMillis());
    		
    		cursor = query("ZJOURNALENTRY", 
    				"left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip", new String[] {
    				"ZJOURNALENTRY.Z_PK","ZJOURNALENTRY.zcreatedat","ZJOURNALENTRY.ZTYPE","ZJOURNALENTRY.ZIMAGEFILENAME","ZJOURNALENTRY.ZTEXT","ZJOURNALENTRY.ZPOINAME","ZJOURNALENTRY.ZPOIIDMTRIP","ZJOURNALENTRY.ZIDSHARE","ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK","ZJOURNALENTRY.ZJOURNAL","ZJOURNALENTRY.ZLATITUDE","ZJOURNALENTRY.ZLONGITUDE","ZJOURNALENTRY.ZSHAREDAT","ZJOURNALENTRY.ZUPDATEDAT","ZJOURNALENTRY.ZPOIIDLOCAL","ZJOURNALENTRY.ZSUBJECTIDMTRIP","ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL","zsubject.ZSBJMC","zsubject.ZSBJSMB"}, " ZJOURNAL.ZISMAIN=1 and "
                            + "zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0"
                            + " and ZJOURNALENTRY.ZCREATEDAT BETWEEN "+startDate+" AND "+endDate+userFilter()+packageFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
    		while(cursor!=null && cursor.moveToNext()){      
    			double latitude = cursor.getDouble(10);
    			double longitude = cursor.getDouble(11);
    			AirportGate poi = new AirportGate(latitude, longitude);        			
    			// On these items kind carries the entry Z_PK and rank the entry type, which the
    			// branches below test.
    			poi.kind = cursor.getInt(0);                      			
    			poi.rank = cursor.getInt(2);
    			// pictures are titled by their image file, other entries by the place name unless they use the default subject
				if(poi.rank==1){
    				poi.category =cursor.getInt(15);
    				poi.priority =AndroidUtils.parseColorSafe(cursor.getString(17));
    				poi.description = cursor.getString(18);
    				poi.name = cursor.getString(3);
    			}else if(poi.rank==2){
    				poi.category =cursor.getInt(15);
    				poi.priority =AndroidUtils.parseColorSafe(cursor.getString(17));
    				poi.description = cursor.getString(18);
                    poi.name =cursor.getString(5);
    				// A note using the default subject 900002 is titled by its image name, the
    				// same as in the last branch.
    				if(poi.category == 900002){
    					poi.name = cursor.getString(3);
    				}
    			}else{
    				poi.category =cursor.getInt(15);
    				poi.priority =AndroidUtils.parseColorSafe(cursor.getString(17));
    				poi.description = cursor.getString(18);
    				if(poi.category == 900002){
    					poi.name = cursor.getString(3);
    				}else{
    					poi.name = cursor.getString(5);
    				}
    			}                			
    			
    			poiItems.add(mapView.createItem(poi));
    		}
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}finally{
    		AndroidUtils.closeCursor(cursor);
    	}
    	return poiItems;
    }

    /**
     * Newest entry whose file name LIKE-matches the argument with no wildcards added; ZTEXT comes
     * back as ZCAPTION. Null when no row matches or on error.
     */
    public final Picture getPictureInfo(String imageFileName){
    	Cursor cursor=null;
    	try{
    		 cursor = db.query("ZJOURNALENTRY",
          			  new String[] { "Z_PK","ZLONGITUDE", "ZLATITUDE"
          					  ,"ZCREATEDAT","ZIMAGEFILENAME","ZTEXT AS ZCAPTION"
          					  ,"ZDATE", "ZIDSHARE"
          			  }, "ZIMAGEFILENAME like '"+imageFileName.replace("'", "''")+"'", null,null,null,"ZCREATEDAT desc ");
          	 if (cursor != null && cursor.moveToFirst()) {
                  Picture pic = new Picture();
                  pic.localId = cursor.getInt( cursor.getColumnIndex("Z_PK"));
                  pic.imageFileName = cursor.getString(cursor.getColumnIndex("ZIMAGEFILENAME"));
                  pic.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZLONGITUDE")));
                  pic.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZLATITUDE")));
                  pic.setTimeMillis(cursor.getLong(cursor.getColumnIndex("ZDATE")));
                  pic.caption = cursor.getString(cursor.getColumnIndex("ZCAPTION"));
                  pic.shareId = cursor.getInt(cursor.getColumnIndex("ZIDSHARE"));
                  return pic;
   			}
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	finally{
			AndroidUtils.closeCursor(cursor);
		}
    	return null;
    }

    /**
     * Newest note (type 2) of the main journal linked to the place id, or null.
     */
    public final MapMarker getEntryByPoi(int poiId){
    	MapMarker poi=null;
    	Cursor cursor=null;
    	try{
         	final String columns[]= TripQueries.journalEntryColumns;

         	final String joinClause = "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip";
         	final String selection = "ZJOURNAL.ZISMAIN=1 and "
                             + "ZJOURNALENTRY.ZPOIIDMTRIP = "+poiId+" and ZJOURNALENTRY.ZTYPE = 2"
                             +userFilter() ;
         	
                cursor = query("ZJOURNALENTRY", joinClause, columns, selection,"ZJOURNALENTRY.ZCREATEDAT desc");
                if ( cursor!=null && cursor.moveToFirst()) {
                	poi = entryFromCursor(cursor);
   			}   
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	finally{
			AndroidUtils.closeCursor(cursor);
		}
    	return poi;
    }
    
    /**
     * Newest note of the main journal whose place name contains poiName, quotes doubled; null when
     * none matches.
     */
    public final MapMarker getEntryByName(String poiName){
    	MapMarker poi=null;
    	Cursor cursor = null;
    	try{
             	final String columns[] = TripQueries.journalEntryColumns;

             	final String joinClause = "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip ";
             	final String selection = "ZJOURNAL.ZISMAIN=1 and "
                                 + "ZJOURNALENTRY.ZPOINAME like '%"+poiName.replaceAll("'", "''")+"%' and ZJOURNALENTRY.ZTYPE = 2"+userFilter() ;
             	
                cursor = query("ZJOURNALENTRY", joinClause, columns, selection, "ZJOURNALENTRY.ZCREATEDAT desc");
                if ( cursor!=null && cursor.moveToFirst()) {
                	poi = entryFromCursor(cursor);
   			}
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	finally{
			AndroidUtils.closeCursor(cursor);
		}
    	return poi;
    }
    
    /**
     * When the entry's image name contains local_ or thb_, both files are deleted and so is every
     * entry whose name contains the part after the first underscore, e.g. local_abc.jpg gives
     * '%abc.jpg%' and removes the local_ and thb_ rows. The result comes only from the last delete
     * by Z_PK, which finds nothing if the pair delete already took the row.
     */
    public final boolean deleteEntry(int localJournalEntryId){
    	MapMarker poi = getEntry(localJournalEntryId);
        boolean valid=false;
    	if(poi!=null){
    		boolean isSourceIdEmpty = AppUtils.isBlank(poi.sourceId);
    		if(!isSourceIdEmpty && (poi.sourceId.contains("local_")|| poi.sourceId.contains("thb_"))){
    			deleteImageFile(poi.sourceId);
    			try{
    				// also remove the entries of the paired local_/thb_ image
    				String condition= " ZIMAGEFILENAME like '%"+poi.sourceId.substring(poi.sourceId.indexOf("_")+1,poi.sourceId.length())+"%'";
        			deleteRows("ZJOURNALENTRY", condition);
    			}catch(Exception ex){
    	    		AndroidUtils.reportException(ex, isSourceIdEmpty);
        		}        			
    		}
    	}
    	valid = deleteRows("ZJOURNALENTRY", " z_pk="+localJournalEntryId);    	
    	return valid;
    }
    
    /**
     * Entry by Z_PK with its subject joined; no journal or user filter applies. Null when absent.
     */
    public final MapMarker getEntry(int localJournalEntryId){
    	MapMarker poi=null;
    	Cursor cursor=null;
    	try{
             	final String columns[]= TripQueries.journalEntryColumns;
                final String joinClause = "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip";
                final String selection = "ZJOURNALENTRY.Z_PK = "+localJournalEntryId;   		

                cursor = query("ZJOURNALENTRY", joinClause, columns, selection, "ZJOURNALENTRY.ZCREATEDAT desc");
                if ( cursor!=null && cursor.moveToFirst()) {
                	poi = entryFromCursor(cursor);
   			}
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	finally{
			AndroidUtils.closeCursor(cursor);
		}
    	return poi;
    }
    
    
    /**
     * Deletes the named file and its pair: a local_ name pairs with the thb_ name, other names
     * have thb_ replaced by local_. Only the pair's result is returned, and deleteFile reports
     * true for a missing file, so deleting thb_x.jpg returns true when local_x.jpg is absent.
     * Blank names return false.
     */
    public boolean deleteImageFile(String imageFileName){
    	boolean valid=false;
		try{
			if(imageFileName!=null && !imageFileName.trim().isEmpty()){
				
				deleteFile (imageFileName);
				// delete the paired local_/thb_ file too
				if(imageFileName.startsWith("local_")){
					valid = deleteFile (imageFileName.replace("local_", "thb_"));
				}else{
					valid = deleteFile (imageFileName.replace("thb_", "local_"));
				}
			}
		}catch(Throwable ex){
    		AndroidUtils.reportException(ex, false);
    		return false;
		}
		return valid;
	}
    /**
     * The where clause is raw SQL; true only when at least one row was removed.
     */
    private boolean deleteRows(String table,String whereClause){
    	try{
			int rowCount = db.delete(table, whereClause, null);
			if(rowCount>0){
				return true;
			}
		}catch(Exception exception){
            AndroidUtils.reportException(exception, false);
		}
    	return false;
    }
    /**
     * True when the file is gone afterwards, including when it never existed; false for a null
     * name, a failed delete or an error.
     */
    private boolean deleteFile(String imageFileName){
    	if(imageFileName == null)
			return false;
    	try{
    		File file = new File(AppPaths.getInstance(context).getJournalPicPath(imageFileName));
			if(file.exists()){
				if(!file.delete()){
					return false;
				}
			}

        } catch(Throwable ex){
            AndroidUtils.reportException(ex, false);
            return false;
        }
    	return true;
    }
    /**
     * Deletes the newest entry with that file name; picture files are removed only for pictures
     * (order 1).
     */
    public final boolean deleteEntryByImage(String imageFileName){
    	boolean valid=false;
    	MapMarker poi =  getEntryByImage(imageFileName);
    	if(poi!=null){
    		if(poi.order==1)
    			deleteImageFile(poi.sourceId);
    		valid = deleteRows("ZJOURNALENTRY", " z_pk="+poi.kind);
    	}
    	return valid;
    }
    
    /**
     * Newest entry whose ZIMAGEFILENAME LIKE-matches the name, quotes doubled; no user filter
     * applies.
     */
    public final MapMarker getEntryByImage(String imageFileName ){
    	MapMarker poi=null;
    	Cursor cursor=null;
    	try{       
          		final String[] columns= TripQueries.journalEntryColumns;
          		
          		final String joinClause = "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip";
                final String selection = "ZJOURNALENTRY.ZIMAGEFILENAME like '" + imageFileName.replace("'", "''") + "'";

                cursor = query("ZJOURNALENTRY", joinClause, columns, selection,"ZJOURNALENTRY.ZCREATEDAT desc");
                if ( cursor!=null && cursor.moveToFirst()) {
                	poi = entryFromCursor(cursor);
   			}
    	}catch(Throwable e){
            AndroidUtils.reportException(e, false);
    	}
    	finally{
			AndroidUtils.closeCursor(cursor);
		}
    	return poi;
    }
    
    
    /**
     * Removes a journal with its entries and their picture files, each with its local_/thb_ pair.
     * A negative id returns false; files go before rows, and the result is whether the ZJOURNAL
     * row itself was deleted, even if removing entries failed.
     */
    public final boolean deleteJournal(int journalId ){
    	boolean valid=false;
        if (journalId<0){
            return false;
        }
    	Cursor journalEntriesCursor = null;
    	try{
    		journalEntriesCursor = db.query("ZJOURNALENTRY", new String[]{"ZIMAGEFILENAME"},"ZJOURNAL="+journalId, null, null, null, null);
			while(journalEntriesCursor!=null && journalEntriesCursor.moveToNext()){
				deleteImageFile(journalEntriesCursor.getString(0));
			}
    	}catch(Exception exception){
            AndroidUtils.reportException(exception, false);
		}finally{
			AndroidUtils.closeCursor(journalEntriesCursor);
		}
    	deleteRows("ZJOURNALENTRY", " ZJOURNAL="+journalId);
    	valid = deleteRows("ZJOURNAL", " z_pk="+journalId);
    	return valid;
    }
    
    /**
     * Id and file name for the given entry ids, oldest first; there is no try here, so a database
     * error reaches the caller.
     */
    public final Cursor queryEntriesByIds(int []entryIds){
    	 return db.query("ZJOURNALENTRY", new String[]{"Z_PK as _id","ZIMAGEFILENAME"}, "Z_PK in ("+joinIds(entryIds)+")", null, null, null, "ZJOURNALENTRY.ZCREATEDAT asc");
    }
    /**
     * Appends each id with a comma and trims the trailing separator, e.g. {4,9,12} gives "4,9,12".
     */
    private static String joinIds(int[] ids) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int id :ids) {
                sb.append(id);
                sb.append(",");
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }

        String joinedIds = sb.toString();
        return AppUtils.removeTrailingSeparator(",", joinedIds);
    }
    
    /**
     * If the id matches no row, no journal is main afterwards and false is returned, since the
     * flag was already cleared everywhere.
     */
    public final boolean setMainJournal(int journalId){
    	boolean valid=false;
    	try{
    		clearMainJournalFlag();
    		clearValues();
    		values.put("zismain", 1);
    		int recordsUpdated = db.update("ZJOURNAL", values, "z_pk="+journalId, null);
			if(recordsUpdated>0){
				valid = true;
			}
    	}catch(Exception ex){
            AndroidUtils.reportException(ex, false);
    	}finally{
    		clearValues();
    	}
    	return valid;
    }
    /**
     * Clears ZISMAIN on every journal regardless of user or package; false only when the update
     * throws. It clears the shared map, so callers must fill values after calling it.
     */
    private boolean clearMainJournalFlag(){
    	clearValues();
    	try{
    		values.put("zismain", 0);
    		db.update("ZJOURNAL", values, "zismain=1", null);
			
    	} catch(Throwable ex){
            AndroidUtils.reportException(ex, false);
    		return false;
    	}
    	finally{
    		clearValues();
    	}
    	return true;
    }
    
    /**
     * Matches ZPOIIDMTRIP rather than Z_PK, so every entry at that place is marked as shared.
     */
    public final boolean markSharedOnFacebook(int entryId){
    	boolean valid=false;
    	try{
    		clearValues();
    		values.put("ZALREADYSHAREONFACEBOOK", 1);
    		int recordsUpdated = db.update("ZJOURNALENTRY", values, "ZPOIIDMTRIP="+entryId, null);
			if(recordsUpdated>0){
				valid = true;
			}
    	}catch(Exception ex){
            AndroidUtils.reportException(ex, false);
    	}finally{
    		clearValues();
    	}
    	return valid;
    }
    
    /**
     * True when the first entry found for that place id has the flag at 1; ids of 0 or below
     * return false at once.
     */
    public final boolean isSharedOnFacebook(int entryId){
    	if(entryId<=0){
    		return false;
    	}
    	boolean valid=false;
    	Cursor cursor=null;
    	try{
    		clearValues();
    		cursor = db.query("ZJOURNALENTRY", new String[]{"ZALREADYSHAREONFACEBOOK"}, "ZPOIIDMTRIP="+entryId+" limit 1 ", null, null, null, null);
    		if (cursor != null ) {
            	if(cursor.moveToFirst() && cursor.getInt(0)==1){
            		return true;
            	}
    		} 
    	}catch(Exception ex){
            AndroidUtils.reportException(ex, false);
    	}finally{
    		clearValues();
    		AndroidUtils.closeCursor(cursor);
    	}
    	return valid;
    }

    /**
     * Scales a journal picture down by a power of two so its longer side is at most 200 px. The
     * exponent is ceil(log(200/longer side)/log 0.5): 1600×1200 gives ratio 0.125, exponent 3 and
     * sample size 8, decoding to 200×150; a 1000 px side gives ratio 0.2, exponent 3, so 125 px.
     * Images of 200 px or less use size 1. Null for an empty name, a failed decode or an error.
     */
    public static Bitmap decodeThumbnail(String fileName,Context activity) {
		if(fileName==null || fileName.length()<=0){
			return null;
		}
		
		try {
			int imageSizeSupported = 200;
    		String filePath = AppPaths.getInstance(activity).getJournalPicPath(fileName);
			File file = new File(filePath);
			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds=true;
	        BitmapFactory.decodeFile(file.getPath(),onlyBoundsOptions);
	        int inSampleSizeValue = 0;
	       
	        // exponent of the power of two that brings the image down to the supported size
	        if(onlyBoundsOptions.outHeight>imageSizeSupported ||
	        		onlyBoundsOptions.outWidth>imageSizeSupported){
	                double heightRatio = (double)imageSizeSupported / Math.max(onlyBoundsOptions.outHeight,onlyBoundsOptions.outWidth);
	                inSampleSizeValue = (int)Math.ceil(Math.log(heightRatio)/Math.log(0.5));
	            }			
	            int sampleSizeInPower2 = 1 << inSampleSizeValue;
	            
	            final BitmapFactory.Options options = new BitmapFactory.Options();                
		        options.inTempStorage = new byte[16 * 1024];
		        options.inSampleSize = sampleSizeInPower2; 
		        options.inPurgeable = true;
		        options.inInputShareable = true;
		        options.inJustDecodeBounds = false;
		        options.inDither = true;
		        return BitmapFactory.decodeFile(file.getPath(),options);
	
			

		}catch(Throwable ex){
			AndroidUtils.reportException(ex, false);
		}
		return null;
    }

	/**
	 * The BitmapLoader method simply delegates to decodeThumbnail.
	 */
	@Override
	public Bitmap loadThumbnail(String imageFileName,Context activityContext) {
		
		return decodeThumbnail(imageFileName, activityContext);
	}
	 
}
