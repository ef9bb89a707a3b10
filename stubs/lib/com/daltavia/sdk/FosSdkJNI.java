/*
 * Stand-in for the camera vendor's native SDK (com.daltavia.sdk.FosSdkJNI, normally backed by a device library
 * that we do not have). Plain Java, compiled with the app; it talks to no camera and opens no socket.
 *
 * Known cameras: a static in-memory table that a test or a run fills before the app logs in:
 *    FosSdkJNI.addCamera(String uid, String user, String password, String name)
 *    FosSdkJNI.addCamera(String uid, String user, String password, String name, String ip)
 * uid is the camera's P2P UID (24 characters on real cameras, compared without case); name is its device name
 * (GetDevInfo); ip, if given, is its LAN address (GetIpInfo, and the key used when Create() gets an empty UID).
 * Adding a UID again replaces that camera (its settings start over). clearCameras() empties the table.
 *
 * Behaviour:
 *  - Create() always hands out a new handle (> 0). Login() looks the camera up by UID, or by IP when the UID is empty:
 *      unknown camera                -> 0x0FF00000 (timeout: nothing answers; the app reads ">= 0x0FF00000" as "no HD camera")
 *      wrong user or wrong password  -> 2 (the app asks for the camera password, MenuSelectSensor.SyncCameraStateTask)
 *      otherwise                     -> 0 (logged in)
 *    Login answers at once; it does not wait for the timeout.
 *  - Every other call needs a logged-in handle, else it returns 8 (not logged in). Set* keep the values in the
 *    camera's record and the matching Get* copy them back into the caller's object. The settings belong to the
 *    camera, not to the handle: a later handle to the same camera reads what an earlier one set.
 *    The motion detection settings are one set: SetMotionDetectConfig and SetMotionDetectConfig1 update the fields
 *    the two forms share.
 *  - ChangePassword() checks user and old password (2 if wrong) and changes the password later logins need.
 *  - OpenVideo() then GetVideoData(handle, frame, 2) hands out blank (black) frames of 160x90 pixels, 4 bytes a pixel
 *    in R,G,B,A order (decode format 2, what fos_playview.VideoSurfaceView draws). Other formats give 5 (unsupported).
 *  - NetSnap() writes a blank 160x90 JPEG at the start of the buffer (6 if the buffer is too small).
 *  - java.lang.Integer out-parameters (Login, GetP2PPort) cannot be written from Java: they are left as given.
 * Return codes read by the app: 0 ok, 2 wrong user/password, 4 (HDcamConnect.LEVEL_ALL, never returned here),
 * 0x0FF00000 timeout. The others (1 failed, 5 unsupported, 6 buffer too small, 7 bad arguments, 8 not logged in,
 * 0x0FF00001 unknown handle) are this stand-in's own choice.
 */
package com.daltavia.sdk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FosSdkJNI {

   private static final int RET_OK = 0;
   private static final int RET_FAILED = 1;
   private static final int RET_USR_OR_PWD_ERR = 2;
   private static final int RET_UNSUPPORTED = 5;
   private static final int RET_BUFFER_FULL = 6;
   private static final int RET_ARGS_ERR = 7;
   private static final int RET_NOT_LOGGED_IN = 8;
   private static final int RET_TIMEOUT = 0x0FF00000;
   private static final int RET_HANDLE_ERR = 0x0FF00001;

   private static final int DEC_FMT_RGBA32 = 2;
   private static final int FRAME_WIDTH = 160;
   private static final int FRAME_HEIGHT = 90;

   /** A black 160x90 baseline JPEG. */
   private static final byte[] BLANK_JPEG = hexToBytes(
           "FFD8FFE000104A46494600010200000100010000FFDB004300080606070605080707070909080A0C140D0C0B0B0C1912"
         + "130F141D1A1F1E1D1A1C1C20242E2720222C231C1C2837292C30313434341F27393D38323C2E333432FFDB0043010909"
         + "090C0B0C180D0D1832211C21323232323232323232323232323232323232323232323232323232323232323232323232"
         + "3232323232323232323232323232FFC0001108005A00A003012200021101031101FFC4001F0000010501010101010100"
         + "000000000000000102030405060708090A0BFFC400B5100002010303020403050504040000017D010203000411051221"
         + "31410613516107227114328191A1082342B1C11552D1F02433627282090A161718191A25262728292A3435363738393A"
         + "434445464748494A535455565758595A636465666768696A737475767778797A838485868788898A9293949596979899"
         + "9AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE1E2E3E4E5E6E7E8E9EAF1"
         + "F2F3F4F5F6F7F8F9FAFFC4001F0100030101010101010101010000000000000102030405060708090A0BFFC400B51100"
         + "020102040403040705040400010277000102031104052131061241510761711322328108144291A1B1C109233352F015"
         + "6272D10A162434E125F11718191A262728292A35363738393A434445464748494A535455565758595A63646566676869"
         + "6A737475767778797A82838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4"
         + "C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE2E3E4E5E6E7E8E9EAF2F3F4F5F6F7F8F9FAFFDA000C03010002110311003F00F9"
         + "FE8A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0"
         + "028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0"
         + "028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0"
         + "028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0"
         + "028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0028A28A0"
         + "0FFFD9");

   private static final Object LOCK = new Object();
   private static final Map<String, StandInCamera> CAMERAS = new LinkedHashMap<String, StandInCamera>();
   private static final Map<Integer, Session> SESSIONS = new HashMap<Integer, Session>();
   private static int nextHandle = 1;

   private static class StandInCamera {
      String uid;
      String user;
      String password;
      String devName;
      MotionDetectConfig motion;
      MotionDetectConfig1 motion1;
      FTPConfig ftp;
      SnapConfig snap;
      PushConfig push;
      IPInfo ipInfo;
      DevSystemTime systemTime;
      int p2pPort;
      int p2pEnable;
   }

   private static class Session {
      String ip;
      String uid;
      String user;
      String pwd;
      StandInCamera camera;
      boolean videoOpen;
   }

   // ------------------------------------------------------------------ table of stand-in cameras

   public static void addCamera(String uid, String user, String password, String name) {
      addCamera(uid, user, password, name, null);
   }

   public static void addCamera(String uid, String user, String password, String name, String ip) {
      if (uid == null || uid.length() == 0) {
         throw new IllegalArgumentException("a stand-in camera needs a UID");
      }
      StandInCamera cam = new StandInCamera();
      cam.uid = uid;
      cam.user = user == null ? "" : user;
      cam.password = password == null ? "" : password;
      cam.devName = name == null ? "" : name;

      cam.motion = new MotionDetectConfig();
      cam.motion.areas = new int[10];
      cam.motion.isMovAlarmEnable = 1;
      cam.motion.schedules = new long[7];
      cam.motion.sensitivity = 1;
      cam.motion.snapInterval = 2;

      cam.motion1 = new MotionDetectConfig1();
      cam.motion1.height = new int[] {10000, 0, 0};
      cam.motion1.isMovAlarmEnable = 1;
      cam.motion1.schedules = new long[7];
      cam.motion1.sensitivity = new int[] {1, 1, 1};
      cam.motion1.snapInterval = 2;
      cam.motion1.valid = new int[] {1, 0, 0};
      cam.motion1.width = new int[] {10000, 0, 0};
      cam.motion1.x = new int[3];
      cam.motion1.y = new int[3];

      cam.ftp = new FTPConfig();
      cam.ftp.ftpAddr = "";
      cam.ftp.ftpPort = 21;

      cam.snap = new SnapConfig();
      cam.snap.snapPicQuality = 1;

      cam.push = new PushConfig();
      cam.push.isEnable = 1;

      cam.ipInfo = new IPInfo();
      cam.ipInfo.dns1 = "";
      cam.ipInfo.dns2 = "";
      cam.ipInfo.gate = "";
      cam.ipInfo.ip = ip == null ? "" : ip;
      cam.ipInfo.isDHCP = 1;

      synchronized (LOCK) {
         CAMERAS.put(key(uid), cam);
      }
   }

   public static void clearCameras() {
      synchronized (LOCK) {
         CAMERAS.clear();
         SESSIONS.clear();
      }
   }

   // ------------------------------------------------------------------ SDK life cycle and session

   public static int Init() {
      return RET_OK;
   }

   public static int DeInit() {
      synchronized (LOCK) {
         SESSIONS.clear();
      }
      return RET_OK;
   }

   public static int Create(String ip, String uid, String usr, String pwd, int webPort, int mediaPort, int ipcType, int connType) {
      Session s = new Session();
      s.ip = ip;
      s.uid = uid;
      s.user = usr;
      s.pwd = pwd;
      synchronized (LOCK) {
         int handle = nextHandle++;
         SESSIONS.put(handle, s);
         return handle;
      }
   }

   public static int Login(int handle, Integer outHandle, int timeoutMs) {
      synchronized (LOCK) {
         Session s = SESSIONS.get(handle);
         if (s == null) return RET_HANDLE_ERR;
         StandInCamera cam = findCamera(s);
         if (cam == null) return RET_TIMEOUT;
         if (!cam.user.equals(s.user) || !cam.password.equals(s.pwd == null ? "" : s.pwd)) {
            return RET_USR_OR_PWD_ERR;
         }
         s.camera = cam;
         return RET_OK;
      }
   }

   public static int CancelAllNetCmd(int handle) {
      return RET_OK;
   }

   public static int Logout(int handle, int timeoutMs) {
      synchronized (LOCK) {
         Session s = SESSIONS.get(handle);
         if (s == null) return RET_HANDLE_ERR;
         s.camera = null;
         s.videoOpen = false;
         return RET_OK;
      }
   }

   public static int Release(int handle) {
      synchronized (LOCK) {
         return SESSIONS.remove(handle) == null ? RET_HANDLE_ERR : RET_OK;
      }
   }

   // ------------------------------------------------------------------ device information

   public static int GetP2PInfo(int handle, int timeoutMs, P2PInfo out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         out.uid = cam.uid;
         return RET_OK;
      }
   }

   public static int GetDevInfo(int handle, int timeoutMs, DevInfo out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         out.devName = cam.devName;
         return RET_OK;
      }
   }

   public static int SetDevName(int handle, int timeoutMs, String name) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (name == null) return RET_ARGS_ERR;
         cam.devName = name;
         return RET_OK;
      }
   }

   public static int GetUserList(int handle, int timeoutMs, UserList out) {
      synchronized (LOCK) {
         if (loggedIn(handle) == null) return RET_NOT_LOGGED_IN;
         return out == null ? RET_ARGS_ERR : RET_OK;
      }
   }

   public static int GetSessionList(int handle, int timeoutMs, SessionList out) {
      synchronized (LOCK) {
         if (loggedIn(handle) == null) return RET_NOT_LOGGED_IN;
         return out == null ? RET_ARGS_ERR : RET_OK;
      }
   }

   public static int ChangePassword(int handle, int timeoutMs, String usr, String oldPwd, String newPwd) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (newPwd == null) return RET_ARGS_ERR;
         if (!cam.user.equals(usr) || !cam.password.equals(oldPwd == null ? "" : oldPwd)) {
            return RET_USR_OR_PWD_ERR;
         }
         cam.password = newPwd;
         return RET_OK;
      }
   }

   // ------------------------------------------------------------------ motion detection

   public static int GetMotionDetectConfig(int handle, int timeoutMs, MotionDetectConfig out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         copy(cam.motion, out);
         return RET_OK;
      }
   }

   public static int SetMotionDetectConfig(int handle, int timeoutMs, MotionDetectConfig cfg) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (cfg == null) return RET_ARGS_ERR;
         copy(cfg, cam.motion);
         cam.motion1.alarmType = cfg.alarmType;
         cam.motion1.isEnable = cfg.isEnable;
         cam.motion1.isMovAlarmEnable = cfg.isMovAlarmEnable;
         cam.motion1.isPirAlarmEnable = cfg.isPirAlarmEnable;
         cam.motion1.linkage = cfg.linkage;
         cam.motion1.schedules = clone(cfg.schedules);
         cam.motion1.snapInterval = cfg.snapInterval;
         cam.motion1.triggerInterval = cfg.triggerInterval;
         return RET_OK;
      }
   }

   public static int GetMotionDetectConfig1(int handle, int timeoutMs, MotionDetectConfig1 out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         copy(cam.motion1, out);
         return RET_OK;
      }
   }

   public static int SetMotionDetectConfig1(int handle, int timeoutMs, MotionDetectConfig1 cfg) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (cfg == null) return RET_ARGS_ERR;
         copy(cfg, cam.motion1);
         cam.motion.alarmType = cfg.alarmType;
         cam.motion.isEnable = cfg.isEnable;
         cam.motion.isMovAlarmEnable = cfg.isMovAlarmEnable;
         cam.motion.isPirAlarmEnable = cfg.isPirAlarmEnable;
         cam.motion.linkage = cfg.linkage;
         cam.motion.schedules = clone(cfg.schedules);
         cam.motion.snapInterval = cfg.snapInterval;
         cam.motion.triggerInterval = cfg.triggerInterval;
         return RET_OK;
      }
   }

   // ------------------------------------------------------------------ FTP, snapshot and push settings

   public static int GetFtpConfig(int handle, int timeoutMs, FTPConfig out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         out.ftpAddr = cam.ftp.ftpAddr;
         out.ftpPort = cam.ftp.ftpPort;
         out.mode = cam.ftp.mode;
         return RET_OK;
      }
   }

   public static int SetFtpConfig(int handle, int timeoutMs, FTPConfig cfg) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (cfg == null || cfg.ftpAddr == null) return RET_ARGS_ERR;
         cam.ftp.ftpAddr = cfg.ftpAddr;
         cam.ftp.ftpPort = cfg.ftpPort;
         cam.ftp.mode = cfg.mode;
         return RET_OK;
      }
   }

   public static int GetSnapConfig(int handle, int timeoutMs, SnapConfig out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         out.saveLocation = cam.snap.saveLocation;
         out.snapPicQuality = cam.snap.snapPicQuality;
         return RET_OK;
      }
   }

   public static int SetSnapConfig(int handle, SnapConfig cfg, int timeoutMs) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (cfg == null) return RET_ARGS_ERR;
         cam.snap.saveLocation = cfg.saveLocation;
         cam.snap.snapPicQuality = cfg.snapPicQuality;
         return RET_OK;
      }
   }

   public static int GetPushConfig(int handle, int timeoutMs, PushConfig out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         out.isEnable = cam.push.isEnable;
         return RET_OK;
      }
   }

   public static int SetPushConfig(int handle, int timeoutMs, PushConfig cfg) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (cfg == null) return RET_ARGS_ERR;
         cam.push.isEnable = cfg.isEnable;
         return RET_OK;
      }
   }

   // ------------------------------------------------------------------ network settings

   public static int GetIpInfo(int handle, int timeoutMs, IPInfo out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         out.dns1 = cam.ipInfo.dns1;
         out.dns2 = cam.ipInfo.dns2;
         out.gate = cam.ipInfo.gate;
         out.ip = cam.ipInfo.ip;
         out.isDHCP = cam.ipInfo.isDHCP;
         return RET_OK;
      }
   }

   public static int SetIpInfo(int handle, int timeoutMs, IPInfo cfg) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (cfg == null) return RET_ARGS_ERR;
         cam.ipInfo.dns1 = cfg.dns1 == null ? "" : cfg.dns1;
         cam.ipInfo.dns2 = cfg.dns2 == null ? "" : cfg.dns2;
         cam.ipInfo.gate = cfg.gate == null ? "" : cfg.gate;
         if (cfg.ip != null) cam.ipInfo.ip = cfg.ip;
         cam.ipInfo.isDHCP = cfg.isDHCP;
         return RET_OK;
      }
   }

   public static int GetP2PPort(int handle, int timeoutMs, Integer outPort) {
      synchronized (LOCK) {
         if (loggedIn(handle) == null) return RET_NOT_LOGGED_IN;
         return RET_OK;
      }
   }

   public static int SetP2PPort(int handle, int timeoutMs, int port) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (port <= 0 || port > 65535) return RET_ARGS_ERR;
         cam.p2pPort = port;
         return RET_OK;
      }
   }

   public static int SetP2PEnable(int handle, int timeoutMs, int enable) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         cam.p2pEnable = enable;
         return RET_OK;
      }
   }

   // ------------------------------------------------------------------ clock

   public static int GetSystemTime(int handle, int timeoutMs, DevSystemTime out) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (out == null) return RET_ARGS_ERR;
         if (cam.systemTime == null) {
            // never set: the camera's own clock
            Calendar now = Calendar.getInstance();
            out.day = now.get(Calendar.DAY_OF_MONTH);
            out.hour = now.get(Calendar.HOUR_OF_DAY);
            out.minute = now.get(Calendar.MINUTE);
            out.mon = now.get(Calendar.MONTH) + 1;
            out.ntpServer = "time.nist.gov";
            out.sec = now.get(Calendar.SECOND);
            out.timeZone = -(now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 1000;
            out.year = now.get(Calendar.YEAR);
         } else {
            out.day = cam.systemTime.day;
            out.hour = cam.systemTime.hour;
            out.minute = cam.systemTime.minute;
            out.mon = cam.systemTime.mon;
            out.ntpServer = cam.systemTime.ntpServer;
            out.sec = cam.systemTime.sec;
            out.timeZone = cam.systemTime.timeZone;
            out.year = cam.systemTime.year;
         }
         return RET_OK;
      }
   }

   public static int SetSystemTime(int handle, int timeoutMs, DevSystemTime cfg) {
      synchronized (LOCK) {
         StandInCamera cam = loggedIn(handle);
         if (cam == null) return RET_NOT_LOGGED_IN;
         if (cfg == null) return RET_ARGS_ERR;
         DevSystemTime t = new DevSystemTime();
         t.day = cfg.day;
         t.hour = cfg.hour;
         t.minute = cfg.minute;
         t.mon = cfg.mon;
         t.ntpServer = cfg.ntpServer;
         t.sec = cfg.sec;
         t.timeZone = cfg.timeZone;
         t.year = cfg.year;
         cam.systemTime = t;
         return RET_OK;
      }
   }

   // ------------------------------------------------------------------ video and snapshots

   public static int OpenVideo(int handle, int stream, int timeoutMs) {
      synchronized (LOCK) {
         Session s = SESSIONS.get(handle);
         if (s == null) return RET_HANDLE_ERR;
         if (s.camera == null) return RET_NOT_LOGGED_IN;
         s.videoOpen = true;
         return RET_OK;
      }
   }

   public static int GetVideoData(int handle, FrameData out, int decFmt) {
      synchronized (LOCK) {
         Session s = SESSIONS.get(handle);
         if (s == null) return RET_HANDLE_ERR;
         if (s.camera == null) return RET_NOT_LOGGED_IN;
         if (!s.videoOpen) return RET_FAILED;
         if (out == null) return RET_ARGS_ERR;
         if (decFmt != DEC_FMT_RGBA32) return RET_UNSUPPORTED;
      }
      int size = FRAME_WIDTH * FRAME_HEIGHT * 4;
      if (out.data == null || out.data.length < size) {
         out.data = new byte[size];
      }
      for (int i = 0; i < size; i += 4) {
         out.data[i] = 0;
         out.data[i + 1] = 0;
         out.data[i + 2] = 0;
         out.data[i + 3] = (byte) 0xFF;
      }
      out.dataLen = size;
      out.videoHeight = FRAME_HEIGHT;
      out.videoWidth = FRAME_WIDTH;
      return RET_OK;
   }

   public static int NetSnap(int handle, int timeoutMs, byte[] buf, int len) {
      synchronized (LOCK) {
         if (loggedIn(handle) == null) return RET_NOT_LOGGED_IN;
      }
      if (buf == null) return RET_ARGS_ERR;
      if (Math.min(buf.length, len) < BLANK_JPEG.length) return RET_BUFFER_FULL;
      System.arraycopy(BLANK_JPEG, 0, buf, 0, BLANK_JPEG.length);
      return RET_OK;
   }

   // ------------------------------------------------------------------ helpers

   private static String key(String uid) {
      return uid.toUpperCase(java.util.Locale.ROOT);
   }

   /** Camera reached by a session: by UID, or by LAN address when no UID was given. Caller holds LOCK. */
   private static StandInCamera findCamera(Session s) {
      if (s.uid != null && s.uid.length() > 0) {
         return CAMERAS.get(key(s.uid));
      }
      if (s.ip != null && s.ip.length() > 0) {
         List<StandInCamera> all = new ArrayList<StandInCamera>(CAMERAS.values());
         for (StandInCamera cam : all) {
            if (s.ip.equals(cam.ipInfo.ip)) return cam;
         }
      }
      return null;
   }

   /** Camera of a logged-in handle, or null. Caller holds LOCK. */
   private static StandInCamera loggedIn(int handle) {
      Session s = SESSIONS.get(handle);
      return s == null ? null : s.camera;
   }

   private static void copy(MotionDetectConfig from, MotionDetectConfig to) {
      to.alarmType = from.alarmType;
      to.areas = clone(from.areas);
      to.isEnable = from.isEnable;
      to.isMovAlarmEnable = from.isMovAlarmEnable;
      to.isPirAlarmEnable = from.isPirAlarmEnable;
      to.linkage = from.linkage;
      to.schedules = clone(from.schedules);
      to.sensitivity = from.sensitivity;
      to.snapInterval = from.snapInterval;
      to.triggerInterval = from.triggerInterval;
   }

   private static void copy(MotionDetectConfig1 from, MotionDetectConfig1 to) {
      to.alarmType = from.alarmType;
      to.height = clone(from.height);
      to.isEnable = from.isEnable;
      to.isMovAlarmEnable = from.isMovAlarmEnable;
      to.isPirAlarmEnable = from.isPirAlarmEnable;
      to.linkage = from.linkage;
      to.schedules = clone(from.schedules);
      to.sensitivity = clone(from.sensitivity);
      to.snapInterval = from.snapInterval;
      to.triggerInterval = from.triggerInterval;
      to.valid = clone(from.valid);
      to.width = clone(from.width);
      to.x = clone(from.x);
      to.y = clone(from.y);
   }

   private static int[] clone(int[] a) {
      return a == null ? null : a.clone();
   }

   private static long[] clone(long[] a) {
      return a == null ? null : a.clone();
   }

   private static byte[] hexToBytes(String hex) {
      byte[] out = new byte[hex.length() / 2];
      for (int i = 0; i < out.length; i++) {
         out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return out;
   }
}
