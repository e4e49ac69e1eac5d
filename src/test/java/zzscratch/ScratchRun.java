package zzscratch;

import cc.jni.JNIMain;
import common.apkinfo.ApiResponse;
import common.util.Md5Util;
import java.util.zip.CRC32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import robo.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchRun {
  static ApiResponse send(String target, long sid, String names, String... values) throws Exception {
    StringBuilder req = new StringBuilder(String.format("Target=\"%s\";SessionId64=\"%d\";DataFormat=\"StringTable\";FieldNames=\"%s\";Version=\"1\";\1", target, sid, names));
    for (String v : values) req.append(v).append('\1');
    int h = JNIMain.CreateRequestAlone(0);
    byte[] b = JNIMain.RequestAlone(h, req.toString().getBytes("GBK"), '\1');
    JNIMain.ReleaseRequestAlone(h);
    ApiResponse r = new ApiResponse(b, "GBK");
    System.out.println(target + " -> " + r.status + " " + r.errorString + " " + (r.fieldNames == null ? null : java.util.Arrays.toString(r.fieldNames)) + " " + r.strings + (r.binaryData != null ? " bin=" + r.binaryData.length : ""));
    return r;
  }
  @Test
  public void run() throws Exception {
    AppServer.start();
    JNIMain.SetServer("localhost", 18080, 10000, 30000);
    send("Sync.QueryInfo", 0, "Type,Target,SubDir", "Sync", "icar.app.ECM.HCXY.ExFileCRC.txt", "icar.app.ECM.HCXY");
    send("Sync.QueryInfo", 0, "Type,Target,SubDir", "Sync", "x.ExFileCRC.txt", "x");
    send("Resource.QueryInfo", 0, "DataID", "form_main.xml");
    send("Resource.Download", 0, "DataID,DataBlockOffset,DataBlockSize,DataBlockCRC32", "form_main.xml", "0", "100", "0");
    send("Resource.Download", 0, "DataID,DataBlockOffset,DataBlockSize,DataBlockCRC32", "nope.xml", "0", "100", "0");
    ApiResponse r = send("postback::MMU::User.Login", 0, "_params,login::user,login::password", "", "demo", Md5Util.md5Hex("demo123", "GBK"));
    long sid = Long.parseLong((String) r.strings.get(1));
    send("postback::MMU::Chat.GetChangedChatsIds", sid, "AllChats", "1");
    send("postback::MMU::Chat.GetChat", sid, "ChatId,MsgFlowNum", "5001", "0");
    send("postback::MMU::Chat.GetChat", sid, "ChatId,MsgFlowNum", "9999", "0");
    r = send("postback::MMU::Chat.GetNotifyInfo", sid, "ChatsIds,ClearNotify", "5001:0", "true");
    send("postback::MMU::Chat.GetMsgs", sid, "MsgsIds", (String) r.strings.get(2));
    byte[] data = "你好".getBytes("GBK");
    CRC32 c = new CRC32(); c.update(data);
    int h = JNIMain.CreateRequestAlone(0);
    String up = JNIMain.Upload(h, false, String.format("Target=\"Resource.Upload\";DataFormat=\"Binary\";SessionId64=\"%d\";Version=\"1\";DataTotalCRC32=\"%d\";SuperId=\"5001\";ContentType=\"x::TEXT\";Content=\"777\";Sender=\"1001\";flow=\"-1\";Id=\"777\";Sent=\"2026-12-02 10:00:00\";Text=\"你好\";", sid, (int) c.getValue()), data, 8192);
    System.out.println("upload -> '" + up + "'");
    System.out.println("upload bad crc -> '" + JNIMain.Upload(h, false, String.format("Target=\"Resource.Upload\";SessionId64=\"%d\";DataTotalCRC32=\"1\";SuperId=\"5001\";Id=\"778\";", sid), data, 8192) + "'");
    send("postback::MMU::Chat.GetChangedChatsIds", sid, "AllChats", "0");
    r = send("postback::MMU::Chat.GetNotifyInfo", sid, "ChatsIds,ClearNotify", "5001:1", "true");
    send("postback::MMU::Chat.GetMsgs", sid, "MsgsIds", (String) r.strings.get(2));
    send("postback::B_4S::Sync.NoticeList.Notify", sid, "LastTime", "");
    send("postback::B_4S::Sync.NoticeList.Notify", sid, "LastTime", "");
    send("Form.Postback::Logistics::Car.QueryCarList", sid, "");
    send("Form.Postback::Logistics::Car.QueryCarList", sid, "CarIds", "3001");
    send("Form.Postback::Logistics::CarTrack.QueryCarActivePoints", sid, "CarId", "3001");
    send("Form.Postback::Logistics::CarTrack.SetFocusedCar", sid, "CarId", "999");
    send("Form.Postback::Logistics::CarTrack.GetTrack", sid, "TrackId", "7001");
    send("Form.Postback::MMU::User.SetViewFlags", sid, "ViewFlags", "5");
    send("Form.Postback::MMU::User.SyncUserFlags", sid, "");
    send("WebService.Handle", sid, "module,target,params", "Logistics", "Car.QueryCarCollecion", "");
    send("WebService.Handle", sid, "module,target,params", "Logistics", "CarStatus.QueryMeterValue", "CarId[!attr!]3001");
    send("WebService.Handle", sid, "module,target,params", "Logistics", "CarStatus.QueryMonitorUI", "ResultViewId[!attr!]form_car_monitor::MonitorView");
    send("Sync.QueryInfo", 0, "Type,Target", "AppInfo", "icar.app.ECM.HCXY");
    send("Resource.Download", sid, "DataID,DataType,DataBlockOffset,DataBlockSize,DataBlockCRC32", "extern:icar.app.ECM.HCXY.apk", "", "0", "-1", "0");
    send("postback::MMU::Chat.RemoveUsers", sid, "_params,x::ChatId", "1002", "5001");
    send("postback::MMU::User.Logout", sid, "_params", "");
    send("postback::MMU::Chat.GetChangedChatsIds", sid, "AllChats", "1");
  }
}
