package com.ibm.fabric.sdk.sql.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * 数据库工具类，持有唯一的SqlSessionFactory
 */
public class DBUtil {

	private static DBUtil instance;

	private final SqlSessionFactory sqlSessionFactory;

	private DBUtil() throws IOException {
		try (InputStream in = Resources.getResourceAsStream("mybatis-config.xml")) {
			sqlSessionFactory = new SqlSessionFactoryBuilder().build(in);
		}
	}

	public static synchronized DBUtil getInstance() throws IOException {
		if (instance == null) {
			instance = new DBUtil();
		}
		return instance;
	}

	/**
	 * 打开一个会话，由调用方提交或回滚并关闭
	 */
	public SqlSession getSession() {
		return sqlSessionFactory.openSession();
	}

}
