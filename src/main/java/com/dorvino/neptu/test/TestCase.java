package com.dorvino.neptu.test;

/**
 * Each value is given explicitly and currently equals the constant's position, starting with
 * UNKNOWN at 0. Reordering the constants does not change getValue.
 */
public enum TestCase {

	UNKNOWN(0), // 未知
	TEST_READ_BATTERY(1), // 读取电量测试
	TEST_READ_PROPERTY(2), // 读取属性测试
	TEST_READ_FILE_LIST(3), // 读取文件列表测试
	TEST_DATA_CLEAN(4), // 恢复出厂设置测试
	TEST_READ_PAGE_LIST(5), // 读取页列表测试
	TEST_WRITE_PAGE_LIST(6), // 写入页信息测试
	TEST_WRITE_FILE_AUTO(7), // 写文件测试（自动）
	TEST_WRITE_FILE_MANUAL(8), // 写文件测试（手动）
	TEST_CANCEL_WRITE_FILE(9), // 取消写文件测试
	TEST_READ_THUMB(10), // 读取缩略图测试
	TEST_READ_FILE(11), // 读文件测试
	TEST_READ_FILE_PART(12), // 读片段文件测试
	TEST_CANCEL_READ_FILE(13), // 取消读文件测试
	TEST_UPDATE_FILE_PROPERTY(14), // 更新文件属性测试
	TEST_DELETE_FILE(15), // 删除文件测试
	TEST_SET_PASSWORD(16), // 密码测试
	TEST_READ_TAG_LIST(17), // 读取标签列表测试
	TEST_WRITE_TAG(18), // 写入标签测试
	TEST_UPDATE_TAG(19), // 更新标签测试
	TEST_DELETE_TAG(20); // 删除标签测试

	private final int value;

	private TestCase(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
