package com.ibm.fabric.sdk.sql.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.ibm.fabric.sdk.entity.KeyValueStore;
import com.ibm.fabric.sdk.sql.entity.LogPageBean;
import com.ibm.fabric.sdk.sql.entity.Transaction;

/**
 * 需要本机MariaDB（test库）并已执行schema.sql
 */
public class SDKDAOTest {

	private final SDKDAO dao = new SDKDAO();

	@Test
	public void transactionAddGetUpdateCountListDelete() throws Exception {
		String id = UUID.randomUUID().toString();
		String itemType = id.substring(0, 8);
		Transaction t = new Transaction();
		t.setTransactionID(id);
		t.setTransactionStatus("Waiting");
		t.setItemType(itemType);
		t.setItemID("01001");
		t.setItemContent("{\"id\":\"1\"}");
		t.setTraceNo("1");
		t.setErrMsg("");
		t.setUpdateTime(Timestamp.valueOf("2024-01-02 03:04:05"));
		assertEquals(1, dao.addTranscation(t));

		Transaction read = dao.getTranscationByID(id);
		assertEquals("Waiting", read.getTransactionStatus());
		assertEquals("{\"id\":\"1\"}", read.getItemContent());
		assertEquals(t.getUpdateTime(), read.getUpdateTime());

		Transaction change = new Transaction();
		change.setTransactionID(id);
		change.setTransactionStatus("Success");
		assertEquals(1, dao.updateTranscationByID(change));
		read = dao.getTranscationByID(id);
		assertEquals("Success", read.getTransactionStatus());
		assertEquals(itemType, read.getItemType());

		LogPageBean page = new LogPageBean();
		page.setItemType(itemType);
		assertEquals(1, dao.getTranscationCount(page));
		List<Transaction> list = dao.getTranscationListByPage(page);
		assertEquals(1, list.size());
		assertEquals(id, list.get(0).getTransactionID());
		page.setPageNo(2);
		assertEquals(0, dao.getTranscationListByPage(page).size());

		assertEquals(1, dao.deleteTranscationByID(id));
		assertNull(dao.getTranscationByID(id));
	}

	@Test
	public void storeAddGetUpdate() throws Exception {
		KeyValueStore store = new KeyValueStore();
		store.setStoreKey(UUID.randomUUID().toString());
		store.setStoreValue("v1");
		assertEquals(1, dao.addStore(store));
		assertEquals("v1", dao.getStoreByKey(store.getStoreKey()));

		store.setStoreValue("v2");
		assertEquals(1, dao.updateStore(store));
		assertEquals("v2", dao.getStoreByKey(store.getStoreKey()));
	}

}
