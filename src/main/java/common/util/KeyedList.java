/*
 * Stores key/value pairs as ObjectPair objects in insertion order and finds them by a linear scan.
 * The scan uses the ValueMatcher given to the constructor, or plain equals when that is null;
 * defaultMatcher is a shared case-insensitive one for callers to pass in. Every method
 * synchronizes on one per-instance lock, so each single call is atomic, but a get followed by a
 * put is not. getAt reads values by position, and remove shifts later positions down.
 */
package common.util;

import common.apkinfo.ObjectPair;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 键值对列表,支持基于键的查找和数组索引的访问<br/>
 */
public class KeyedList {
	// 默认关键字匹配器: 忽略大小写
    public static final ValueMatcher defaultMatcher = new IgnoreCaseMatcher();
    
	// 多线程并发锁
	protected Object lock = new Object();
    protected ArrayList items = null;
    protected ValueMatcher matcher = null;
	
    /**
     * 构造函数
     * @param initSize 列表初始元素数量
     * @param itemMatcher 条目匹配规则
     */
    public KeyedList(int initSize, ValueMatcher itemMatcher) {
	    items = new ArrayList(initSize);
	    matcher = itemMatcher;
    }
    
    /**
     * 返回指定索引值元素
     * @param idx 索引值(从0开始)
     * @return 若不存在则返回null
     */
    public Object getAt(int idx) {
    	Object xx = null;
	    synchronized (lock) {
		    if (items != null && idx >= 0 && idx < items.size()) {
			    // Returns the value half of the pair, not the key.
			    xx = ((ObjectPair)items.get(idx)).second;}
	    }
	    return xx;
    }
    
    /**
     * 清空列表
     */
    public void clear(){
	    synchronized (lock) {
		    if (items != null) {items.clear();}
	    }
    }

    /**
     * 删除指定名称元素
     * @param key 元素名称
     * @return 成功删除元素则返回true
     */
    public boolean remove(Object key) {
    	boolean bResult = false;
    	// Null keys are rejected here and in put, so stored keys are never null and first.equals
    	// cannot fail on them.
    	if (key == null) {return bResult;}
	    synchronized (lock) {
		    if (items != null) {
			    int nSize = items.size();
		    	if (matcher != null) {
				    for (int i = 0; i < nSize; i++) {
				    	ObjectPair pair = (ObjectPair)items.get(i);
				    	// The stored key is passed first and the searched key second, which
				    	// matters only for a matcher that is not symmetric.
				    	if (matcher.matches(pair.first, key)) {
				    		// Removing while looping by index works because the loop breaks right
				    		// after, so only the first match is removed.
				    		items.remove(i);
				    		bResult = true;
				    		break;
				    	}
				    }
		    	}
		    	else {
				    for (int i = 0; i < nSize; i++) {
				    	if (((ObjectPair)items.get(i)).first.equals(key)) {
				    		items.remove(i);
				    		bResult = true;
				    		break;
				    	}
				    }
		    	}
		    }
	    }
	    return bResult;
    }
    
    /**
     * 合并数据(如果存在则更新)
     * @param key 名称
     * @param value 元素
     * @return 成功添加或更新则返回true
     */
    public boolean put(Object key, Object value) {
    	boolean bResult = false;
    	if (key == null) {return bResult;}
	    synchronized (lock) {
		    if (items != null) {
			    boolean bMatched = false;
		    	if (matcher != null) {
				    for (Iterator it = items.iterator(); it.hasNext();){
				    	ObjectPair pair = (ObjectPair)it.next();
				    	if (matcher.matches(pair.first, key)) {
				    		pair.second = value;
				    		bMatched = true;
				    		break;
				    	}
				    }
		    	}
		    	else {
				    for (Iterator it = items.iterator(); it.hasNext();){
				    	ObjectPair pair = (ObjectPair)it.next();
				    	if (pair.first.equals(key)) {
				    		pair.second = value;
				    		bMatched = true;
				    		break;
				    	}
				    }
		    	}
	    		// Keys stay unique under the matcher. A match is overwritten in place and keeps
	    		// its position; only a miss appends a new pair.
	    		if (!bMatched) {items.add(new ObjectPair(key, value));}
		    	bResult = true;
		    }
	    }
	    return bResult;
    }
    
    /**
	 * 返回指定名称对应元素
	 * @param key 元素名称
	 * @return 不存在则返回null
	 */
    public Object get(Object key) {
    	Object xx = null;
    	if (key == null) {return xx;}
	    synchronized (lock) {
		    if (items != null) {
		    	if (matcher != null) {
				    for (Iterator it = items.iterator(); it.hasNext();){
				    	ObjectPair pair = (ObjectPair)it.next();
				    	if (matcher.matches(pair.first, key)) {xx = pair.second;break;}
				    }
		    	}
		    	else {
				    for (Iterator it = items.iterator(); it.hasNext();){
				    	ObjectPair pair = (ObjectPair)it.next();
				    	if (pair.first.equals(key)) {xx = pair.second;break;}
				    }
		    	}
	    	}
	    }
    	return xx;
    }
    
}
