/*
 * Room database with the UploadFotoRoom table and the UploadFotoView view, reached through one
 * lazily built instance shared by the whole process. getAppDatabase builds that instance once,
 * using a check, a lock on the class and a second check, and registers four migrations. Room runs
 * them in sequence, so a device at any schema version from 1 to 4 is upgraded to 5.
 * destroyInstance only clears the reference, so the next getAppDatabase call builds a new
 * instance.
 */
package br.com.jalvolor.flit.core.dao

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [UploadFotoRoom::class], views = [UploadFotoView::class], version = 5)
@TypeConverters(ByteArrayConverter::class, DateTimeConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun uploadFotoDao() : UploadFotoRoomDaoInterface

    companion object {
        /**
         * Volatile, so a thread that reads INSTANCE before taking the lock sees an instance
         * written by another thread inside the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {

            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE UploadFotoRoom ADD COLUMN data_hora TEXT")
                database.execSQL("ALTER TABLE UploadFotoRoom ADD COLUMN email TEXT")
            }

        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {

            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE VIEW `UploadFotoView` AS SELECT foto.id, foto.usuarioId, foto.email, foto.data_hora FROM UploadFotoRoom as foto")
            }

        }

        // Rebuilds the table so that id and usuarioId become NOT NULL
        private val MIGRATION_3_4 = object : Migration(3, 4) {

            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `UploadFotoRoom2` (`id` TEXT NOT NULL, `usuarioId` TEXT NOT NULL, `image` BLOB, `data_hora` TEXT, `email` TEXT, PRIMARY KEY(`id`))")
                // SELECT * copies by column position, so the new table must list its columns in
                // the same order as the old table.
                database.execSQL("INSERT INTO UploadFotoRoom2 SELECT * FROM UploadFotoRoom")
                database.execSQL("DROP TABLE UploadFotoRoom")
                database.execSQL("ALTER TABLE UploadFotoRoom2 RENAME TO UploadFotoRoom")
            }

        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // A view's definition can't be altered in place, so it is dropped and recreated
                // with is_image, which tells whether a row has image bytes without reading the
                // blob.
                database.execSQL("DROP VIEW `UploadFotoView`")
                database.execSQL("CREATE VIEW `UploadFotoView` AS SELECT foto.id, foto.usuarioId, foto.email, foto.data_hora, foto.image IS NOT NULL AS is_image FROM UploadFotoRoom as foto")
            }

        }

        @JvmStatic
        fun getAppDatabase(context: Context) : AppDatabase{
            if (INSTANCE == null){
                synchronized(AppDatabase::class.java){
                    if (INSTANCE == null){
                        // The application context keeps the shared instance from holding on to a
                        // shorter-lived context such as an activity.
                        INSTANCE = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "flit_core_database")
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                            .build()
                    }
                }
            }
            return INSTANCE!!
        }

        @JvmStatic
        fun destroyInstance(){
            INSTANCE = null
        }
    }

}
