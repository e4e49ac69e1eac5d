/*
 * A last-in, first-out stack over an ArrayList whose end is the top. Besides push, pop and peek,
 * it can remove an item at any position.
 */
package common.util;

import java.util.ArrayList;

/**
 * 对象堆栈类.<br/>
 */
public class ObjectStack {

    protected ArrayList items = null;

    /** 构造函数.
     */
    public ObjectStack(){
        items = new ArrayList(10);
    }

    /** 构造函数.
     * @param size 堆栈初始大小
     */
    public ObjectStack(int size){
        items = new ArrayList(size);
    }

	/**
	 * 推入参数到堆栈，返回新的堆栈长度.
	 * @param obj 对象引用
	 * @return 堆栈尺寸.
	 */
	public int push(Object obj){
		items.add(obj);
		return items.size();
	}

    /** 从堆栈取出顶端(最新的)一个元素.
	    返回弹出元素，如果堆栈为空则返回null. */
    public Object pop(){
        // null is returned both for an empty stack and for a pushed null.
        Object obj = null;
        int count = items.size();

        if(count > 0){
            obj = items.get(count - 1);
            items.remove(count - 1);
        }
        return obj;
    }

    /** 删除指定位置的元素.
     * @param idx 需要删除的指定位置
	 * @return boolean
     */
    public boolean removeAt(int idx){
        boolean bResult = false;
        int xnSize = items.size();
        if(idx >= 0 && idx < xnSize){
        	items.remove(idx);
            bResult = true;
        }
        return bResult;
    }

    /** 返回指定元素对应的索引,如果元素不存在则返回-1.
	 * @param obj 对象
	 * @return 对象索引
	 */
	public int indexOf(Object obj){
		int i;
		// Searches from the top, so with a, b, a pushed, indexOf(a) is 2 and removeObject removes
		// the newest copy. obj must not be null.
		for(i = items.size() - 1; i >= 0; i --){
			if(obj.equals(items.get(i))){
				return i;
			}
		}
		return -1;
	}

    /** 查看最顶级元素,堆栈中对象不会产生变化.
     * @return 最顶级元素对象
     */
    public Object peek(){
        Object obj = null;
        int count = items.size();
        if(count > 0){
            obj = items.get(count - 1);
        }
        return obj;
    }

    /** 删除指定元素.
     * @param obj 对象
	 * @return 是否成功删除
     */
    public boolean removeObject(Object obj){
	    // An absent object gives -1, which removeAt rejects, so the result is false.
	    return removeAt(indexOf(obj));
    }

}
