/*
 * Sends local changes to the server. The base class posts a table's changed rows as one JSON array
 * to /Sync/<resource>, then marks that table clean. The delete uploader posts, table by table, the
 * cloud ids flagged as deleted. The token uploader sends the Firebase messaging token. Both of
 * those pass an empty resource and override beginUpload.
 */
package com.meltavex.meltavex2.cloud.sync

import com.fasterxml.jackson.databind.JsonNode
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.meltavex.meltavex2.MeltaVex2
import com.meltavex.meltavex2.cloud.BYRESTConnector
import com.meltavex.meltavex2.model.BYFilecard
import com.meltavex.meltavex2.model.BYMedia
import com.meltavex.meltavex2.persistence.db.BYDataManager

import org.json.JSONArray

/**
 * Uploads the changed objects of one table, read as T, to the cloud resource of the same name,
 * then marks them clean.
 */
abstract class BYAbstractUploader<T : Any>(protected val resource: String, private val type: Class<T>) {

    open fun beginUpload(connector: BYRESTConnector) {
        val dao = MeltaVex2.dataManager().getSyncTableDAO(resource)
        // When nothing has changed, no request is made.
        val changed = dao.loadChanged()
        if (changed.isEmpty()) {
            return
        }
        val writer = BYAbstractSynchronizer.mapper.writerFor(type)
        // Each stored row is read as T and written again with T's writer. For example, two changed
        // rows give a body of the form [{...},{...}].
        val body = changed.joinToString(",", "[", "]") { writer.writeValueAsString(BYAbstractSynchronizer.mapper.readValue(it, type)) }
        connector.requestResource("/Sync/$resource", null, body, false)
        // Rows are marked clean only after the request returns without throwing. A failed request
        // leaves them changed for the next run.
        dao.markClean()
    }
}

/**
 * Sends the cloud ids of the rows deleted on this device, table by table, then removes the rows.
 */
class BYDeleteUploader : BYAbstractUploader<JsonNode>("", JsonNode::class.java) {
    /**
     * Goes through SYNC_TABLES in order. For example, deleted Lesson rows 12 and 40 post [12,40]
     * to /Sync/Lesson/delete.
     */
    override fun beginUpload(connector: BYRESTConnector) {
        for (table in BYDataManager.SYNC_TABLES) {
            val dao = MeltaVex2.dataManager().getSyncTableDAO(table)
            val ids = dao.loadDeletedIds()
            if (ids.isNotEmpty()) {
                connector.requestResource("/Sync/$table/delete", null, JSONArray(ids).toString(), false)
                // Rows are removed only after their table's request succeeded. An exception stops
                // the loop, so later tables keep their flagged rows.
                dao.removeDeleted()
            }
        }
    }
}

/**
 * Sends this device's FCM token, when Firebase is set up and has one.
 */
class BYFirebaseTokenUploader : BYAbstractUploader<JsonNode>("", JsonNode::class.java) {
    override fun beginUpload(connector: BYRESTConnector) {
        // With no initialized Firebase app, nothing is sent.
        if (FirebaseApp.getApps(MeltaVex2.applicationContext).isNotEmpty()) {
            // Tasks.await blocks this thread until the token task ends, and it refuses to run on
            // the main thread. A null token sends nothing.
            Tasks.await(FirebaseMessaging.getInstance().token)?.let { connector.uploadFirebaseToken(it) }
        }
    }
}

class BYCategoriesUploader : BYAbstractUploader<JsonNode>("Category", JsonNode::class.java)
class BYLessonsUploader : BYAbstractUploader<JsonNode>("Lesson", JsonNode::class.java)
/**
 * Filecards and media pass through their model classes; the other tables pass through JsonNode.
 */
class BYFilecardsUploader : BYAbstractUploader<BYFilecard>("Filecard", BYFilecard::class.java)
class BYMediaUploader : BYAbstractUploader<BYMedia>("Media", BYMedia::class.java)
class BYLearnSelectionUploader : BYAbstractUploader<JsonNode>("LearnSelection", JsonNode::class.java)
class BYFilecardLearnMethodUploader : BYAbstractUploader<JsonNode>("FilecardLearnMethod", JsonNode::class.java)
class BYLearnHistoryUploader : BYAbstractUploader<JsonNode>("LearnHistory", JsonNode::class.java)
class BYFilecardStatisticsUploader : BYAbstractUploader<JsonNode>("FilecardStatistic", JsonNode::class.java)
class BYFilecardUserDataUploader : BYAbstractUploader<JsonNode>("FilecardUserData", JsonNode::class.java)
class BYSettingUploader : BYAbstractUploader<JsonNode>("Setting", JsonNode::class.java)
class BYAnswerStatisticsUploader : BYAbstractUploader<JsonNode>("AnswerStatistic", JsonNode::class.java)
class BYLearnSessionStatisticUploader : BYAbstractUploader<JsonNode>("LearnSessionStatistic", JsonNode::class.java)
class BYAnswerStatisticsDetailsUploader : BYAbstractUploader<JsonNode>("AnswerStatisticDetail", JsonNode::class.java)
