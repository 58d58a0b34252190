/*
 * Holds one notification entry whose values are fixed at construction, since every setter is
 * private. Three constructors serve different sources: one with an expiry time, one with a flag
 * and order code, and one with a dot marker but no id. Any field a constructor does not set keeps
 * its default.
 */
package com.fendefen.smartmetro.model

import com.fendefen.smartmetro.enums.MessageType
import com.fendefen.smartmetro.util.TimeUtils

class NotificationItem {
    /**
     * The dot constructor never assigns id, so its items keep -1 here.
     */
    var id: Int = -1
        private set
    var imageUrl: String = ""
        private set
    var title: String = ""
        private set
    var text: String = ""
        private set
    var time: String = ""
        private set
    var type: MessageType = MessageType.未知
        private set
    var jumpUrl: String = ""
        private set
    var flag: Boolean = false
        private set
    private var orderCode: String = ""
    var expireTime: Long = -1L
        private set
    var dot: String = ""
        private set

    constructor(id: Int, title: String, text: String, imageUrl: String, time: String, type: MessageType, jumpUrl: String,timeInvalid:String) {
        this.id = id
        this.imageUrl = imageUrl
        this.title = title
        this.text = text
        this.time = time
        this.type = type
        this.jumpUrl = jumpUrl
        // Only this constructor sets expireTime, converting the timeInvalid text through
        // TimeUtils.parseTime; items from the other constructors keep -1.
        this.expireTime = TimeUtils.parseTime(timeInvalid)
    }

    constructor(id: Int, title: String, text: String, imageUrl: String, time: String, type: MessageType, jumpUrl: String,flag:Boolean,orderCode:String) {
        this.id = id
        this.imageUrl = imageUrl
        this.title = title
        this.text = text
        this.time = time
        this.type = type
        this.jumpUrl = jumpUrl
        this.flag = flag
        this.orderCode = orderCode
    }

    constructor(title: String, text: String, imageUrl: String, time: String, dot: String, type: MessageType) {
        this.imageUrl = imageUrl
        this.title = title
        this.text = text
        this.time = time
        this.type = type
        this.jumpUrl = ""
        this.dot = dot
    }
}
