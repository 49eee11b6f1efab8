/*
 * Named numeric response codes, held as public static ints. Several reuse standard HTTP numbers
 * (200, 400, 401, 403, 404, 429, 500, 501), and the rest are service-specific 4xx values. No
 * constant covers -1, which HttpService reports when sending fails or no HTTP status arrives.
 */
package com.dorvino.neptu.service;

public class SmartChargerResponseCode {

	/** 设备已注册 **/
	public static int DEVICE_REGEDITED = 449;
	/** 手机号未注册 **/
	public static int NEED_BIND_MOBILE = 455;
	/** 手机号被占用 **/
	public static int MOBILE_USED = 437;
	/** 邮箱被占用 **/
	public static int EMAIL_USED = 438;
	/** 系统繁忙 **/
	public static int SYSTEIM_ERROR = 500;

	/** 登陆 **/
	/** 账号登陆 **/
	public static int FAIL_LOGIN = 401;
	public static int FAIL_AUTH = 403;

	/** 请求成功 **/
	public static int CODE_SUCCESS = 200;

	/** 请求错误 **/
	public static int FAIL_REQUESET = 400;

	/** 请求超出限制 **/
	public static int ACCESS_LIMIT = 429;

	/** 未发送手机验证码 **/
	public static int NO_MESSAGE = 404;
	/** 验证码已发送 **/
	public static int SMS_SENDED = 451;
	/** 验证码错误 **/
	public static int VERY_CODE_ERROR = 452;
	/** 验证码过期 **/
	public static int VERY_CODE_OVERTIME = 453;

	/** 账户绑定的手机号太多 **/
	public static int ACCOUNT_BIND_MOBILE = 457;

	/** 未实现的请求 **/
	public static int NOT_REALIZED = 501;
	/** 设备已删除 **/
	public static int DEVICE_DETORY = 409;
	/** 设备已绑定 **/
	public static int DEVICE_BINDED = 439;
	/** 设备被锁 **/
	public static int DEVICE_STOP = 444;
	/** 设备被找走 **/
	public static int DEVICE_FIND = 419;
}
