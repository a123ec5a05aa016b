/*
 * Data access for transactions and a key-value store, done through MyBatis statements addressed by
 * fully qualified ids in the SDKMapper namespace. Each method opens its own SqlSession from
 * DBUtil, runs one statement and closes the session in a finally block, so no session outlives a
 * call. Reads end with rollback(true) and writes with commit(true); the true flag forces the call
 * even when MyBatis sees no pending change. Bean arguments are wrapped in a map under a fixed key
 * ("pageBean", "transBean" or "storeBean") that the mapped SQL must use, while ID lookups and
 * deletes pass the raw string.
 */
package com.ibm.fabric.sdk.sql.dao;

import com.ibm.fabric.sdk.entity.KeyValueStore;
import com.ibm.fabric.sdk.sql.entity.LogPageBean;
import com.ibm.fabric.sdk.sql.entity.Transaction;
import com.ibm.fabric.sdk.sql.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class SDKDAO {

	/**
	 * 根据ID获取transcation数据
	 * 
	 * @param transcationID
	 * @return
	 * @throws Exception
	 */
	public Transaction getTranscationByID(String transcationID) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.selectTransactionByID";
		Transaction transcationBean = null;
		try {
			// selectOne returns null when no row matches, and that null is passed back to the
			// caller; it throws if more than one row comes back.
			transcationBean = sqlSession.selectOne(methodName, transcationID);
			sqlSession.rollback(true);// 不操作数据库
		} finally {
			sqlSession.close();
		}
		return transcationBean;
	}

	/**
	 * 根据条件获取transcation总数
	 * 
	 * @param pageBean
	 * @return
	 * @throws Exception
	 */
	public int getTranscationCount(LogPageBean pageBean) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.selectTranscationCount";
		int result = 0;
		Map<String, LogPageBean> map = new HashMap<String, LogPageBean>();
		map.put("pageBean", pageBean);
		try {
			// The count statement must return exactly one row, because its value is unboxed into
			// an int.
			result = sqlSession.selectOne(methodName, map);
			sqlSession.rollback(true);// 不操作数据库
		} finally {
			sqlSession.close();
		}
		return result;
	}

	/**
	 * 根据条件获取transcation列表
	 * 
	 * @param logPageBean
	 * @return
	 * @throws Exception
	 */
	public List<Transaction> getTranscationListByPage(LogPageBean logPageBean) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.selectTransactionListByPage";
		List<Transaction> resultList = new ArrayList<Transaction>();
		Map<String, LogPageBean> map = new HashMap<String, LogPageBean>();
		map.put("pageBean", logPageBean);
		try {
			// selectList gives an empty list when nothing matches, and that list replaces the
			// pre-built empty one.
			resultList = sqlSession.selectList(methodName, map);
			sqlSession.rollback(true);// 不操作数据库
		} finally {
			sqlSession.close();
		}
		return resultList;
	}

	/**
	 * 新增transcation
	 * 
	 * @param transactionBean
	 * @return
	 * @throws Exception
	 */
	public int addTranscation(Transaction transactionBean) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.insertTransaction";
		int result = 0;
		try {
			// The method returns the affected-row count reported by the insert; if the statement
			// throws, the commit is skipped and the exception propagates after the session is
			// closed.
			result = sqlSession.insert(methodName, transactionBean);
			sqlSession.commit(true);// 操作数据库
		} finally {
			sqlSession.close();
		}
		return result;
	}

	/**
	 * 更新transcation
	 * 
	 * @param transactionBean
	 * @return
	 * @throws Exception
	 */
	public int updateTranscationByID(Transaction transactionBean) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.updateTransactionByID";
		Map<String, Transaction> map = new HashMap<String, Transaction>();
		map.put("transBean", transactionBean);
		int result = 0;
		try {
			// The mapped update reads its values from the "transBean" entry; the result is the
			// number of rows changed, which is 0 when the statement matched nothing.
			result = sqlSession.update(methodName, map);
			sqlSession.commit(true);// 操作数据库
		} finally {
			sqlSession.close();
		}
		return result;
	}

	/**
	 * 根据ID删除Transcation数据
	 * 
	 * @param transcationID
	 * @return
	 * @throws Exception
	 */
	public int deleteTranscationByID(String transcationID) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.deleteTransactionByID";
		int result = 0;
		try {
			result = sqlSession.delete(methodName, transcationID);
			sqlSession.commit(true);// 操作数据库
		} finally {
			sqlSession.close();
		}
		return result;
	}

	/**
	 * 根据条件获取Store
	 * 
	 * @param storeKey
	 * @return
	 * @throws Exception
	 */
	public String getStoreByKey(String storeKey) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.selectStoreByKey";
		String result = null;
		try {
			// The mapped statement must yield a single string value; the result is null when the
			// key is absent.
			result = sqlSession.selectOne(methodName, storeKey);
			sqlSession.rollback(true);// 不操作数据库
		} finally {
			sqlSession.close();
		}
		return result;
	}

	/**
	 * 新增Store
	 * 
	 * @param storeBean
	 * @return
	 * @throws Exception
	 */
	public int addStore(KeyValueStore storeBean) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.insertStore";
		Map<String, KeyValueStore> map = new HashMap<String, KeyValueStore>();
		map.put("storeBean", storeBean);
		int result = 0;
		try {
			// No method here chooses between insert and update; a caller can first check
			// getStoreByKey for null to decide between addStore and updateStore.
			result = sqlSession.insert(methodName, map);
			sqlSession.commit(true);// 操作数据库
		} finally {
			sqlSession.close();
		}
		return result;
	}

	/**
	 * 更新Store
	 * 
	 * @param storeBean
	 * @return
	 * @throws Exception
	 */
	public int updateStore(KeyValueStore storeBean) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String methodName = "com.ibm.fabric.sdk.sql.mapper.SDKMapper.updateStore";
		Map<String, KeyValueStore> map = new HashMap<String, KeyValueStore>();
		map.put("storeBean", storeBean);
		int result = 0;
		try {
			result = sqlSession.update(methodName, map);
			sqlSession.commit(true);// 操作数据库
		} finally {
			sqlSession.close();
		}
		return result;
	}

}
