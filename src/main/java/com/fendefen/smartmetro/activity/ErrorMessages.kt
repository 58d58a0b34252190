/*
 * Error-message prefixes; callers append the specific error detail after each one.
 */
package com.fendefen.smartmetro.activity

// 错误提示

private const val userVerifyFailed = "用户验证失败，"
val qrFetchError = "获取二维码失败，"
private const val gateRecordFailed = "获取过闸记录失败，"
val qrExpireFormatError = "格式化二维码过期时间失败,"
