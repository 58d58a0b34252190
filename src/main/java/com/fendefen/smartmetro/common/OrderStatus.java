package com.fendefen.smartmetro.common;

/**
 * Texts of the QR ride order statuses.
 */
public class OrderStatus {

    /**
     * "290" gives "已完成"; an unknown status gives "未知状态".
     */
    public static String getStatusName(String status) {
        if (status == null) {
            return "未知状态";
        }
        switch (status.trim()) {
            case "260":
                return "补款中";
            case "280":
                return "待补款";
            case "290":
                return "已完成";
            case "300":
                return "已支付";
            case "550":
                return "补款成功";
            case "710":
                return "申诉失败";
            case "750":
                return "部分退款";
            case "760":
                return "申诉处理中";
            case "770":
                return "申诉成功";
            case "999":
                return "已退款";
            default:
                return "未知状态";
        }
    }
}
