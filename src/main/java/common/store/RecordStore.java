/*
 * Keeps an ordered list of key/value entries and an optional block of extra bytes in one file. The
 * file is guarded by a CRC and, when a token is given, XOR-encoded with a keystream seeded from
 * the token. load reads and checks the file, then fills entries, version and extraData; put,
 * remove and parseEntries change the list in memory; save writes everything back. The layout is a
 * 12-byte big-endian header of CRC, version and text end offset, followed by the GBK text and then
 * the extra bytes. Save and a later load must use the same token, or the decoded body will not
 * match its CRC.
 */
package common.store;

import common.apkinfo.NamedValue;
import common.util.GeoMath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 记录存储器.<br/>
 */
public class RecordStore {
    protected String 		    filePath 	= null;		// 文件路径
	protected boolean	  	   	loaded		= false;	// 是否成功装载列表文件
	/**
	 * Holds the unsigned CRC-32 of the token's GBK bytes; 0 means no token was given and turns
	 * encoding off.
	 */
	protected long 			 	checksum 	= 0;		// 数据编码密钥(由口令计算)
    /**
     * Holds NamedValue objects in insertion or file order; every lookup scans it linearly.
     */
    protected ArrayList     	entries     = new ArrayList(10);		// 记录项列表
    protected byte[]            extraData   = null; // 文件附加用户数据
    protected int               version     = 0; // 文件版本信息

    /**
	 * 构造函数
	 * @param path 文件路径
	 * @param token 校验口令
	 */
    public RecordStore(String path, String token) {
        filePath = path;
        // 计算校验值
        if (token != null && token.length() > 0) {
            try {byte[] rawbytes = token.getBytes("GBK");
                checksum = common.util.CrcUtil.checksum(rawbytes);
                // The int CRC is widened with its sign, so a negative result is shifted into the
                // unsigned range: -1 becomes 4294967295.
                if (checksum < 0) {checksum += 0x100000000L;}
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();}
        }
    }

    /**
     * 返回指定索引条目
     * @param idx 指定索引位置
     * @return NamedValue 条目对象
     */
    public NamedValue getEntry(int idx) {
        return (idx >= 0 && idx < entries.size()) ? (NamedValue)entries.get(idx) : null;
    }

    /**
	 * 设置存储文件完整路径
	 * @param value 路径字符串
	 */
    public void setFilePath(String value) {
        filePath = value;}

    /**
     * 设置用户数据
     * @param rawData 字节数据
     */
    public void setExtraData(byte[] rawData) {
        extraData = rawData;}

    /**
	 * 打开存储文件并读入数据
	 * @return boolean.
	 */
    public boolean load(){
        // Clearing first means a missing, short or corrupt file leaves the store empty with loaded
        // false, instead of keeping older entries.
        try{reset();
	    	File file = new File(filePath);
            if(file.exists()){
                FileInputStream fin = new FileInputStream(file);
                byte[] rawbytes = new byte[fin.available()];
                fin.read(rawbytes);
                fin.close();

                // 提取校验值/版本号/长度等
                if (rawbytes.length >= 12) {
                    // 解码
                    long 	keycode = checksum;
                    byte    keybyte = 0;
                    // Each byte from offset 12 on is XORed with the low byte of the next value of
                    // a linear congruential sequence seeded by the checksum. For a seed of 1, the
                    // first step gives 28692 and key byte 20. The header is never encoded, so it
                    // is read as stored.
                    if (checksum != 0) {
	                    for (int i = 12; i < rawbytes.length; i++) {
	                        keycode = (keycode * 281 + 28411) % 134456;
	                        keybyte = (byte)(keycode % 256);
	                        rawbytes[i] ^= keybyte;}
                    }

                    // 校验
	                int crc = GeoMath.readInt(rawbytes, 0, 0);
	                int nVersion = GeoMath.readInt(rawbytes, 4, 0);
	                // nsize is the end offset of the text counted from the start of the file, so
	                // the text spans 12 to nsize and anything after it is extra data. The CRC
	                // covers both, and a 60-byte file with nsize 48 yields 12 bytes of extraData.
	                int nsize = GeoMath.readInt(rawbytes, 8, 0);

                    // 解析数据
                    if (nsize <= rawbytes.length && crc == common.util.CrcUtil.checksumRange(rawbytes, 12, rawbytes.length - 12)) {
                        version = nVersion;
                        String strText = new String(rawbytes, 12, nsize - 12, "GBK");
                        NamedValue[] araItems = common.apkinfo.TextUtils.parsePairs(strText,"[!fitem!]", "[!fattr!]");
                        if (araItems != null) { // 读入存储项
	                        for (int i = 0; i < araItems.length; i++) {
	                            entries.add(araItems[i]);}
                        }

                        // 存储额外用户数据
	                    int nRemain = rawbytes.length - nsize;
                        if (nRemain > 0) {
	                        extraData = new byte[nRemain];
                            System.arraycopy(rawbytes, nsize, extraData, 0, nRemain);
                        }

                        // 完成加载
                        loaded = true;
                    }
                }
            }
        }
        catch (Exception err) {
            err.printStackTrace();}
	    return loaded;
    }

    /**
	 * 合并数据(如果存在则更新)
	 * @param key 键名
	 * @param value 键值
	 * @return boolean.
	 */
    public boolean put(String key, String value) {
        // Updates the first entry whose key matches, or else appends a new one at the end; any
        // non-empty key returns true.
        if (key == null || key.length() == 0) {return false;}
	    boolean matched = false;
        for (Iterator it = entries.iterator(); it.hasNext();){
            NamedValue xx = (NamedValue)it.next();
            if (xx.matchesKey(key)) {
                xx.value = value;
                matched = true;
                break;
            }
        }
        if (!matched) {this.entries.add(new NamedValue(key, value));}
        return true;
    }

    /**
	 * 合并数据(如果存在则更新)
	 * @param items 条目数组
	 * @return boolean.
	 */
    public boolean putAll(NamedValue[] items){
	    // Each item goes through put, so a later duplicate overwrites an earlier value instead of
	    // adding an entry; false is returned only for a null array.
	    if (items != null) {
		    for (NamedValue it : items) {
			    this.put(it.key, it.value);}
            return true;
        }
	    return false;
    }

    /**
     * 解析条目并覆盖当前列表
     * @param data 记录条目数据
     */
    public void parseEntries(String data){
        // Unlike load, this replaces only the entries and leaves extraData, version and loaded as
        // they were.
        entries.clear();
        NamedValue[] items = common.apkinfo.TextUtils.parseItems(data);
        if (items != null) {
            for (NamedValue it : items) {
                entries.add(it);}
        }
    }

    /**
     * 返回附加数据区
     * @return 数据对象
     */
    public byte[] getExtraData() {
        return extraData;}

    /**
	 * 返回记录项数量
	 * @return int.
	 */
    public int size() {
        return entries.size();}

    /**
	 * 返回存储内容值
	 * @param key 键名
	 * @return String.
	 */
    public String getValue(String key) {
        // Returns the value of the first matching entry, so null means either no match or a stored
        // null value.
        if (entries != null) {
            for (Iterator it = entries.iterator(); it.hasNext();){
                NamedValue xx = (NamedValue)it.next();
                if (xx.matchesKey(key)) {return xx.value;}
            }
        }
        return null;
    }

    /**
	 * 保存记录数据.
	 * @return boolean.
	 */
    public boolean save() {
        if(filePath == null) {return false;}
        try{// 合并存储数据
            StringBuilder sb = new StringBuilder(256);
            if (entries != null) {
                for (Iterator it = entries.iterator(); it.hasNext();){
                    NamedValue xx = (NamedValue)it.next();
                    if (sb.length() > 0) {sb.append("[!fitem!]");}
                    // Each entry is written as key, attribute separator, value, with entries
                    // joined by the item separator. a=1 and b=2 give 31 bytes of text, so the end
                    // offset written below is 43.
                    sb.append(String.format("%s%s%s", xx.key,"[!fattr!]",xx.value));
                }
            }
            byte[] rawbytes = sb.toString().getBytes("GBK");
            int nSizeRes = rawbytes.length;
            int nSizeEx = (extraData != null)? extraData.length : 0;
            int nTotal = 12 + nSizeRes + nSizeEx; // 12 = 4(crc) + 4(version) + 4(size)

            // 合并校验值和数据到字节数组保存到文件
            byte[] outbytes = new byte[nTotal];
            // The CRC slot at offset 0 stays zero until after encoding, because the CRC is taken
            // over the plain bytes from 12 on, the same bytes load checks after decoding.
            GeoMath.writeInt(version, outbytes, 4);
            GeoMath.writeInt(12 + nSizeRes, outbytes, 8);

            // 保存存储项
            if (nSizeRes > 0) {
                System.arraycopy(rawbytes, 0, outbytes, 12, nSizeRes);}

            // 保存自定义数据
            if (extraData != null && nSizeEx > 0) {
                System.arraycopy(extraData, 0, outbytes, 12 + nSizeRes, nSizeEx);}

            // 计算CRC校验
            int crc = common.util.CrcUtil.checksumRange(outbytes, 12, outbytes.length - 12);

            // 编码
            long    keycode = checksum;
            byte    keybyte = 0;
	        // This is the same keystream load uses; since XOR undoes itself, one loop serves both
	        // directions.
	        if (keycode != 0) {
                for (int i = 12; i < outbytes.length; i++) {
	                keycode = (keycode * 281 + 28411) % 134456;
	                keybyte = (byte)(keycode % 256);
	                outbytes[i] ^= keybyte;}
            }

            // 补齐校验值
            GeoMath.writeInt(crc, outbytes, 0);

            // 生成保存文件
	        boolean isSave = false;
            File file = new File(filePath);
	        // If the existing file's CRC already equals that of the new bytes, the file is left
	        // alone and false is returned even though nothing failed; true means the file was
	        // written.
	        if (file.exists()) {
		        int nFileCRC = common.util.CrcUtil.checksumFile(file);
		        if (nFileCRC != common.util.CrcUtil.checksum(outbytes)) {isSave = true;}
	        }
	        else {isSave = true;}
	        if (isSave) {
		        FileOutputStream fout = new FileOutputStream(filePath);
		        fout.write(outbytes);
		        fout.flush();
		        fout.close();
		        return true;
	        }
        }
        catch (Exception err) {
	        android.util.Log.e(getClass().getSimpleName(), err.getMessage());
	        android.util.Log.e(getClass().getSimpleName(), String.format("path=%s",filePath));
        }
        return false;
    }

    /**
	 * 删除匹配名称的存储项
	 * @param key 名称
	 * @return boolean.
	 */
    public boolean remove(String key) {
        if (key == null || key.length() == 0) {return false;}
        // Only the first matching entry is removed; later entries with a matching key stay.
        for (int i = 0; i < entries.size(); i++){
            NamedValue xx = (NamedValue)entries.get(i);
            if (xx.matchesKey(key)) {
                entries.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
	 * 重置初始内容
	 */
    public void reset() {
        // filePath and checksum are kept, so the same store can be loaded again with the same
        // token.
        loaded		= false;
        entries.clear();
	    extraData = null;
	    version = 0;
    }

}
