/*
 * Checks how the model classes map to the cloud's JSON. Jackson picks the filecard subclass from
 * objectType, renames reference fields and leaves out local-only ones when writing. Media equality
 * ignores some fields, crib detection counts only visible content, and Gson reads shop products
 * from the server's wrapped objects.
 */
package com.meltavex.meltavex2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import org.junit.Test;

public class ModelTest {
	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	public void filecardsAndMediaTravelAsCloudJson() throws Exception {
		// choiceCard selects the multiple-choice subclass; lesson_ref and orderID fill the lesson
		// cloud id and order, favourite is not taken from the cloud, and the unknown property is
		// ignored rather than failing the read.
		BYFilecard card = mapper.readValue("{\"objectType\":\"choiceCard\",\"id\":10,\"lastModified\":7,\"lesson_ref\":1,"
				+ "\"orderID\":3,\"question\":\"gehen\",\"crib\":\"<p>go</p>\",\"vocabCard\":true,\"favourite\":true,\"unknown\":1}", BYFilecard.class);
		assertTrue(card instanceof BYFilecardMultipleChoice);
		assertEquals(Long.valueOf(1), card.getLessonCloudId());
		assertEquals(Long.valueOf(3), card.getOrderId());
		assertFalse(card.isFavourite());
		JsonNode json = mapper.readTree(mapper.writerFor(BYFilecard.class).writeValueAsString(card));
		assertEquals("choiceCard", json.get("objectType").asText());
		assertEquals(10, json.get("id").asLong());
		assertEquals(1, json.get("lesson_ref").asLong());
		assertTrue(json.get("vocabCard").asBoolean());
		// Local-only fields such as favourite and filecardId are not written back.
		assertFalse(json.has("favourite"));
		assertFalse(json.has("filecardId"));
		// A card without orderID still writes the key, with a null value.
		BYFilecard unordered = mapper.readValue("{\"objectType\":\"textCard\"}", BYFilecard.class);
		assertTrue(unordered instanceof BYFilecardText);
		assertTrue(mapper.readTree(mapper.writerFor(BYFilecard.class).writeValueAsString(unordered)).get("orderID").isNull());

		BYMedia media = mapper.readValue("{\"objectType\":\"media\",\"id\":20,\"card_ref\":10,\"mediaName\":\"a.png\","
				+ "\"type\":\"ATTACHMENT\",\"length\":42}", BYMedia.class);
		assertEquals(Long.valueOf(10), media.getFilecardCloudId());
		assertEquals("a.png", media.getFilename());
		assertEquals(42, media.getDataLength());
		assertEquals("media", mapper.readTree(mapper.writerFor(BYMedia.class).writeValueAsString(media)).get("objectType").asText());
	}

	@Test
	public void mediaEqualityUsesNameCloudIdTimeAndType() throws Exception {
		// The open JSON prefix is completed per case; a different length or card_ref keeps the
		// media equal, while a different lastModified, type or name does not.
		String json = "{\"objectType\":\"media\",\"id\":20,\"lastModified\":5,\"mediaName\":\"a.png\",\"type\":\"EPUB\"";
		BYMedia media = mapper.readValue(json + ",\"length\":1}", BYMedia.class);
		assertEquals(media, mapper.readValue(json + ",\"length\":99,\"card_ref\":3}", BYMedia.class));
		assertNotEquals(media, mapper.readValue(json.replace("\"lastModified\":5", "\"lastModified\":6") + "}", BYMedia.class));
		assertNotEquals(media, mapper.readValue(json.replace("EPUB", "ATTACHMENT") + "}", BYMedia.class));
		assertNotEquals(media, mapper.readValue(json.replace("a.png", "b.png") + "}", BYMedia.class));
	}

	@Test
	public void cribCountsOnlyVisibleTextOrMedia() throws Exception {
		// Empty markup, a non-breaking space and a lone break count as no crib; an image, audio or
		// visible text counts.
		String[] cribs = {null, "<p>&nbsp;</p>", " <br> ", "<img src='a.png'>", "<audio src='a.mp3'></audio>", "<b>tip</b>"};
		boolean[] expected = {false, false, false, true, true, true};
		for (int i = 0; i < cribs.length; i++) {
			BYFilecard card = new BYFilecardText();
			card.setCrib(cribs[i]);
			assertEquals(cribs[i], expected[i], card.hasCrib());
		}
	}

	@Test
	public void shopProductsComeFromServerJsonThroughGson() {
		BYShopProduct[] products = new Gson().fromJson("[{\"in_app_shop_product\":{\"name\":\"<b>Pro</b>\",\"description\":\"All\","
				+ "\"bundle_id\":4,\"short_description\":\"Year\",\"app_store_product_id\":\"Pro_Year\",\"image_url\":null}},"
				+ "{\"in_app_shop_product\":{\"name\":\"Kit\",\"description\":\"D\",\"bundle_id\":5,\"short_description\":\"S\","
				+ "\"app_store_product_id\":\"kit\",\"image_url\":\"http://localhost/kit.png\"}}]", BYShopProduct[].class);
		assertEquals("<b>Pro</b>", products[0].getName());
		assertEquals("All", products[0].getDescription());
		assertEquals(Integer.valueOf(4), products[0].getBundleId());
		assertEquals("Year", products[0].getSummary());
		// The store product id comes back lower-cased, the HTML name is kept as it is, and a null
		// image URL becomes an empty string.
		assertEquals("pro_year", products[0].getProductId());
		assertEquals("", products[0].getImageUrl());
		assertEquals("http://localhost/kit.png", products[1].getImageUrl());
	}
}
