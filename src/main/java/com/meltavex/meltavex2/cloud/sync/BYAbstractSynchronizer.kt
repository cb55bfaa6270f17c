/*
 * Downloads server objects into local tables. The base class asks /Sync/<resource>, walks the JSON
 * array it gets back, and either deletes or saves a row for each node through the table's DAO.
 * Each subclass fixes the resource, the element type and, optionally, the JSON field holding the
 * parent's id. BYUserSynchronizer replaces the download entirely. The filecard and media
 * synchronizers fetch everything when built with a true flag.
 */
package com.meltavex.meltavex2.cloud.sync

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.meltavex.meltavex2.MeltaVex2
import com.meltavex.meltavex2.cloud.BYRESTConnector
import com.meltavex.meltavex2.model.BYFilecard
import com.meltavex.meltavex2.model.BYMedia

/**
 * Downloads one cloud resource into the table of the same name: each object is read as T and
 * stored by its cloud id, objects deleted on the server are removed. Only objects changed since
 * the newest stored one are asked for, unless the download is a full one.
 */
abstract class BYAbstractSynchronizer<T : Any>(
    protected val resource: String,
    private val type: Class<T>,
    private val parentRef: String? = null,
    private val fullDownload: Boolean = false
) {
    companion object {
        /**
         * One mapper is shared by every synchronizer and by the uploaders.
         */
        val mapper = ObjectMapper()
    }

    open fun beginDownload(connector: BYRESTConnector) {
        val dao = MeltaVex2.dataManager().getSyncTableDAO(resource)
        // The since value is the DAO's lastModified. A full download sends no query string at all.
        val since = if (fullDownload) null else mapOf("since" to dao.lastModified.toString())
        // Iterating an array node yields its elements in order.
        for (node in mapper.readTree(connector.requestResource("/Sync/$resource", since, null, false))) {
            // Each node must carry an id, which is the row key for both delete and save.
            val cloudId = node.get("id").asLong()
            // path gives a missing node for an absent field, and that reads as false, so only a
            // deleted field that reads as true removes the row.
            if (node.path("deleted").asBoolean()) {
                dao.delete(cloudId)
                continue
            }
            // Only types with a parent field read it. For example, {"lesson_ref": 7} stores 7,
            // while {"lesson_ref": null} or no such field stores null.
            val parent = parentRef?.let { node.get(it) }?.takeUnless { it.isNull }?.asLong()
            // The node is mapped to T and written back, so the stored JSON is what T reads and
            // writes. For JsonNode the node is kept as it came.
            val data = mapper.writerFor(type).writeValueAsString(mapper.treeToValue(node, type))
            // A missing lastModified stores 0.
            dao.save(cloudId, parent, node.path("lastModified").asLong(), data)
        }
    }
}

/**
 * Stores the user's rights (feature codes), which BYAuthorityManager reads.
 */
class BYUserSynchronizer : BYAbstractSynchronizer<JsonNode>("User", JsonNode::class.java) {
    /**
     * Fetches /User instead of /Sync/User. A missing rights field maps to an empty list.
     */
    override fun beginDownload(connector: BYRESTConnector) {
        val rights = mapper.readTree(connector.requestResource("/User", null, null, false)).path("rights")
        MeltaVex2.dataManager().userDAO.saveRights(rights.map { it.asText() })
    }
}

class BYCategorySynchronizer : BYAbstractSynchronizer<JsonNode>("Category", JsonNode::class.java)
class BYLessonSynchronizer : BYAbstractSynchronizer<JsonNode>("Lesson", JsonNode::class.java)
/**
 * A true isTableEmpty makes this a full download; the parent id is read from lesson_ref.
 */
class BYFilecardSynchronizer(isTableEmpty: Boolean) :
    BYAbstractSynchronizer<BYFilecard>("Filecard", BYFilecard::class.java, "lesson_ref", isTableEmpty)
/**
 * A true isTableEmpty makes this a full download; the parent id is read from card_ref.
 */
class BYMediaSynchronizer(isTableEmpty: Boolean) :
    BYAbstractSynchronizer<BYMedia>("Media", BYMedia::class.java, "card_ref", isTableEmpty)
class BYLearnSelectionSynchronizer : BYAbstractSynchronizer<JsonNode>("LearnSelection", JsonNode::class.java)
class BYFilecardLearnMethodSynchronizer : BYAbstractSynchronizer<JsonNode>("FilecardLearnMethod", JsonNode::class.java)
class BYLearnHistorySynchronizer : BYAbstractSynchronizer<JsonNode>("LearnHistory", JsonNode::class.java)
/**
 * Keeps card_ref as the parent, but always downloads only what changed since the newest stored
 * object.
 */
class BYFilecardStatisticsSynchronizer :
    BYAbstractSynchronizer<JsonNode>("FilecardStatistic", JsonNode::class.java, "card_ref")
class BYFilecardUserDataSynchronizer : BYAbstractSynchronizer<JsonNode>("FilecardUserData", JsonNode::class.java)
class BYSettingSynchronizer : BYAbstractSynchronizer<JsonNode>("Setting", JsonNode::class.java)
class BYGlossarySynchronizer : BYAbstractSynchronizer<JsonNode>("Glossary", JsonNode::class.java)
class BYPredictionFeatureSynchronizer : BYAbstractSynchronizer<JsonNode>("PredictionFeature", JsonNode::class.java)
class BYPredictionLessonSynchronizer : BYAbstractSynchronizer<JsonNode>("PredictionLesson", JsonNode::class.java)
class BYPredictionNormalizeSynchronizer : BYAbstractSynchronizer<JsonNode>("PredictionNormalize", JsonNode::class.java)
class BYPredictionOffsetSynchronizer : BYAbstractSynchronizer<JsonNode>("PredictionOffset", JsonNode::class.java)
class BYPredictionWeightSynchronizer : BYAbstractSynchronizer<JsonNode>("PredictionWeight", JsonNode::class.java)
