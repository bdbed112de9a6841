/*
 * Supplies Vietnamese (Vietnam) text for the contact-transfer screens under the same keys as the
 * other locale bundles. The constructor stores every pair in a table, and handleGetObject answers
 * each request by looking the key up there.
 */
package util;

import java.util.Hashtable;

public class Resources_vi_VN extends ResourceBundle
{
  /**
   * Filled once by the constructor and only read afterwards, so its contents stay fixed.
   */
  private Hashtable resources = new Hashtable();

  /**
   * Puts 26 entries, one per message key shared with the other two bundles.
   */
  public Resources_vi_VN()
  {
    resources.put("cancel",           "Hủy");
    resources.put("exit",             "Thoát");
    resources.put("start",            "Bắt đầu");
    resources.put("next",             "Tiếp theo");
    resources.put("rescan",           "Quét lại");
    resources.put("ok",               "OK");
    resources.put("app_bt",           "Migrate");
    resources.put("app_qr",           "Mã QR");
    resources.put("bt_start",         "Trên điện thoại mới của bạn, ở màn hình Các bước tiếp theo, hãy chọn Migrate rồi chạm Tiếp theo. \u00a0Khi được nhắc đưa điện thoại sang chế độ cho phép tìm kiếm, hãy chọn Cho phép. \u00a0Trên điện thoại này, hãy chọn Bắt đầu");
    resources.put("qr_start",         "Trên điện thoại mới của bạn, ở màn hình Các bước tiếp theo, hãy chọn Mã QR rồi chạm Tiếp theo. \u00a0Trên điện thoại này, hãy chọn Bắt đầu và làm theo hướng dẫn để xem mã QR.");
    resources.put("unsupp_app",       "Không thể chuyển danh bạ từ điện thoại này.");
    resources.put("error",            "Lỗi!!!");
    resources.put("err_qr",           "Không tải được ảnh!");
    resources.put("qr_read",          "Đang đọc danh bạ...");
    resources.put("err_export",       "Không thể xuất danh bạ");
    resources.put("no_dev",           "Không tìm thấy thiết bị.  Đang quét lại các thiết bị...");
    resources.put("err_rescan",       "Lỗi!!! Đang quét lại các thiết bị...");
    resources.put("err_retry",        "Danh bạ chưa được gửi, hãy thử lại.");
    resources.put("err_send",         "Không thể gửi danh bạ.");
    resources.put("rescan_msg",       "Chọn tùy chọn Quét lại để quét lại các thiết bị.");
    resources.put("transfer_stat",    "Đang chuyển danh bạ...");
    resources.put("success",          "Thành công!!!");
    resources.put("success_msg",      "Danh bạ đã được gửi thành công.");
    resources.put("search_msg",       "Đang tìm kiếm thiết bị...");
    resources.put("err_serv_search",  "Tìm kiếm dịch vụ không thành công");
    resources.put("connect_msg",      "Đang kết nối với thiết bị...");
  }

  /**
   * Looks up the exact key, so "Cancel" finds nothing while "cancel" returns "Hủy"; absent keys
   * give null and a null key throws NullPointerException.
   */
  public Object handleGetObject(String key)
  {
    return resources.get(key);
  }
}
