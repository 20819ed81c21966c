/*
 * Runs the tool library against the Room database and keystore-backed encryption that the factory
 * builds, under Robolectric. Each test saves tools made from a task-list document and checks the
 * failure the library returns for unknown ids, bad titles and stored bytes that no longer decrypt.
 * It also checks that the list shows only readable tools. The keystore stub is installed before
 * the library is built, and the library is closed after each test.
 */
package com.jalrofen.hydrapocket.core.library

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryFailure.AUTHENTICATION_FAILED
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryFailure.DECRYPTION_FAILED
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryFailure.INVALID_TOOL
import com.jalrofen.hydrapocket.core.library.HydraToolLibraryFailure.NOT_FOUND
import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The checks the library makes, on the library as the app builds it (RoomHydraToolLibraryFactory:
 * Room database, AES-GCM under the keystore stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class RoomHydraToolLibraryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val document = HydraCreationEngine().run {
        (create((startDraft("simple_task_list") as DraftResult.Ready).draft) as HydraCreationResult.Success).document
    }
    /**
     * install runs before let, so the stub is in place when the factory creates the library.
     */
    private val library = AndroidKeyStoreStub.install().let { RoomHydraToolLibraryFactory.create(context) }

    @After
    fun close() = library.close()

    private fun failure(reason: HydraToolLibraryFailure) = HydraToolLibraryResult.Failure(reason)
    private fun <T> HydraToolLibraryResult<T>.value() = (this as HydraToolLibraryResult.Success).value
    private suspend fun save(title: String) = library.create(document, title).value().summary
    private suspend fun titles() = library.list().value().map { it.title }

    @Test
    fun unknownToolIdIsNotFound() = runBlocking {
        save("Chores")
        // Every operation on an absent id gives NOT_FOUND and leaves the saved tool in the list.
        assertEquals(failure(NOT_FOUND), library.open("tool_missing"))
        assertEquals(failure(NOT_FOUND), library.rename("tool_missing", "Housework"))
        assertEquals(failure(NOT_FOUND), library.duplicate("tool_missing", "Copy of"))
        assertEquals(failure(NOT_FOUND), library.delete("tool_missing"))
        assertEquals(listOf("Chores"), titles())
    }

    @Test
    fun invalidTitlesAreRefusedAndCopiesAreCutToTheLimit() = runBlocking {
        // Titles must be non-blank and at most 160 characters, and this holds for create, rename
        // and the list argument alike.
        assertEquals(failure(INVALID_TOOL), library.create(document, "   "))
        assertEquals(failure(INVALID_TOOL), library.create(document, "x".repeat(161)))
        val tool = save("Chores")
        assertEquals(failure(INVALID_TOOL), library.rename(tool.toolId, ""))
        assertEquals(failure(INVALID_TOOL), library.rename(tool.toolId, "x".repeat(161)))
        assertEquals(failure(INVALID_TOOL), library.list("x".repeat(161)))
        assertEquals(listOf("Chores"), titles())
        // A title at the limit still duplicates: the copy's title is cut to 160 characters.
        val long = save("y".repeat(160))
        val copy = library.duplicate(long.toolId, "Copy of").value()
        // "Copy of" plus a space takes 8 characters, so 152 of the 160 y's remain, and the
        // document's name matches the cut title.
        assertEquals("Copy of " + "y".repeat(152), copy.summary.title)
        assertEquals(copy.summary.title, copy.document.schema.name.literal)
    }

    @Test
    fun payloadThatFailsToDecryptIsReportedAndLeftOutOfTheList() = runBlocking {
        val tampered = save("Chores")
        val other = save("Groceries")
        // Flips the lowest bit of the first stored ciphertext byte directly in the database file,
        // beneath the library.
        SQLiteDatabase.openDatabase(context.getDatabasePath("hydra_records_v1.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            val ciphertext = db.rawQuery("SELECT ciphertext FROM hydra_tools WHERE toolId = ?", arrayOf(tampered.toolId))
                .use { it.moveToFirst(); it.getBlob(0) }
            ciphertext[0] = (ciphertext[0].toInt() xor 1).toByte()
            db.update("hydra_tools", ContentValues().apply { put("ciphertext", ciphertext) }, "toolId = ?", arrayOf(tampered.toolId))
        }
        // The altered row fails authentication on open, rename and duplicate, and list leaves it
        // out instead of failing.
        assertEquals(failure(AUTHENTICATION_FAILED), library.open(tampered.toolId))
        assertEquals(failure(AUTHENTICATION_FAILED), library.rename(tampered.toolId, "Housework"))
        assertEquals(failure(AUTHENTICATION_FAILED), library.duplicate(tampered.toolId, "Copy of"))
        assertEquals(listOf("Groceries"), titles())
        // With the key gone from the keystore nothing stored can be read.
        AndroidKeyStoreStub.clearKeys()
        // With the key cleared, the untouched row fails as DECRYPTION_FAILED, and the list comes
        // back empty rather than as a failure.
        assertEquals(failure(DECRYPTION_FAILED), library.open(other.toolId))
        assertEquals(emptyList<String>(), titles())
    }
}
