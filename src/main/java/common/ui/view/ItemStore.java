/*
 * Keeps content pages and tab pages in two lists guarded by one lock. It lays them out and
 * hit-tests touches against them from the last page back to the first. setContent splits a text
 * into pages and sorts them by page type into the two lists. prepare lays out the tabs, and
 * measure lays out content pages and records the largest size seen for each page id, which
 * findSize reads back. hitTest and findTabAt try tab pages before content pages. dispatchTouch
 * remembers the page and element it first hits so that later events go to them until
 * clearSelection clears both.
 */
package common.ui.view;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

import common.apkinfo.ActionItem;
import common.apkinfo.ObjectPair;
import common.apkinfo.TextUtils;
import common.ui.IntOffset;
import common.ui.Margin;
import common.ui.ScaleFactors;

/**
 * ItemStore采用线程安全的设计，不能直接操作列表
 */
public class ItemStore {
	
	//同步对象
	protected Object lock = new Object();
	//列表项
	protected ArrayList items = new ArrayList();
	//标签页
	protected ArrayList tabItems = new ArrayList();
	//辅助缓存
	protected ArrayList spareItems = new ArrayList(16);
	//是否修改过
	protected boolean changed = false;
	//水平缩放系数
	protected ScaleFactors scaleX = new ScaleFactors();
	//垂直缩放系数
	protected ScaleFactors scaleY = new ScaleFactors();
	//视图宽度
	protected int scrollX = 0;
	//视图高度
	protected int scrollY = 0;
	//视图的四周边距
	protected Margin padding = new Margin(0, 0, 0, 0, 0, 0);
	//上次点击的列表项
	protected Page lastHitItem = null;
	//上次点击的元素
	protected ViewElement lastHitRegion = null;
	//各页面的尺寸
	protected ArrayList sizes = new ArrayList(10);
	
	/**
	 * 分发触摸事件到命中的元素
	 */
	public int dispatchTouch(TouchEvent evtType, TouchDetector detector)
	{
		// Stays 0 when no element is hit or an exception is thrown before measure returns.
		int handled = 0;
		try
		{
			synchronized (lock)
			{
				//最后一页到第一页
				int n = items.size() - 1;
				//鼠标坐标
				int mouseX = detector.getLastX();
				int mouseY = detector.getLastY();
				//注意，此处为切换命中元素
				if (lastHitItem == null || lastHitRegion == null)
				{
					// On a new gesture, every visible, laid-out page with an element under the
					// point gets the event. There is no isInside check and no break, so the page
					// found last (the lowest index) is the one kept in lastHitItem and
					// lastHitRegion.
					for (int i = n; i >= 0; i--)
					{
						Page page = (Page)items.get(i);
						if (!page.isVisible() || !page.isLaidOut())
							continue;
						
						// Coordinates become page-local by subtracting the page offset. For
						// example, a touch at (120, 300) on a page at offset (0, 200) is tested at
						// (120, 100).
						ViewElement region = page.findElementAt(TouchEvent.CLICK, mouseX - page.offsetX, mouseY - page.offsetY);
						if (region != null)
						{
							lastHitItem = page;
							lastHitRegion = region;
							handled = region.measure(evtType, detector, true, page.offsetX, page.offsetY);
						}
					}
				}
				else
				{
					// Later events go to the stored element. The inside flag is true only while
					// the element under the finger is still that same element, so dragging off it
					// passes false.
					ViewElement region = lastHitItem.findElementAt(TouchEvent.CLICK, mouseX - lastHitItem.offsetX, mouseY - lastHitItem.offsetY);
					handled = lastHitRegion.measure(evtType, detector, region != null && region == lastHitRegion, lastHitItem.offsetX, lastHitItem.offsetY);
				}
			}
		}
		catch (Exception ex)
		{
			// An exception is printed and not rethrown, and the caller gets whatever handled held
			// at that point.
			ex.printStackTrace();
		}
		return handled;
	}
	
	/**
	 * 定位一页内容，查找点击的命令
	 */
	public ActionItem hitTest(TouchEvent evtType, int x, int y, String pageId, Rect baseRect)
	{
		ActionItem result = null;
		synchronized (lock)
		{
			//最后一页到第一页
			int n = tabItems.size() - 1;
			// Tab pages are tested first, topmost (last) first. Unlike the content pass below, no
			// pageId filter applies to them.
			for (int i = n; i >= 0; i--)
			{
				Page page = (Page)tabItems.get(i);
				//选项卡肯定是全部命中测试
				if (!page.isVisible() || !page.isLaidOut() || !page.isInside(x, y))
					continue;
				
				ViewElement region = page.findElementAt(evtType, x - page.offsetX, y - page.offsetY);
				if (region != null)
				{
					// Only CLICK and LONGPRESSED can produce an action. For other event types, or
					// for an element without the matching action, result stays null and the search
					// moves to the next page.
					switch (evtType)
					{
					case CLICK:
						if (region.onClicked != null)
						{
							result = region.onClicked.copy();
							result.parentId = region.getQualifiedId();
						}
						break;
					case LONGPRESSED:
						if (region.onLongPressed != null)
						{
							result = region.onLongPressed.copy();
							result.parentId = region.getQualifiedId();
						}
						break;
					}
					if (result != null)
					{
						// The hit element becomes the page's focused element, and baseRect
						// receives its bounds in view coordinates: bounds plus page offset plus
						// the element's own scroll. For example, left 10, offsetX 0 and scrollX 5
						// give left 15, and a width of 40 gives right 55.
						page.setFocusedElement(region);
						if (baseRect != null)
						{
							baseRect.left = (int)region.bounds.left + page.offsetX + region.scrollX;
							baseRect.top = (int)region.bounds.top + page.offsetY + region.scrollY;
							baseRect.right = baseRect.left + (int)region.bounds.width();
							baseRect.bottom = baseRect.top + (int)region.bounds.height();
						}
						// Stops at the first page, from the top, that yields an action.
						break;
					}
				}
			}
			//继续一般元素
			if (result == null)
			{
				// Content pages are tried only when no tab answered. A null pageId matches every
				// page.
				n = items.size() - 1;
				for (int i = n; i >= 0; i--)
				{
					Page page = (Page)items.get(i);
					if ((pageId != null && !page.matchesPageId(pageId)) || !page.isVisible() || !page.isLaidOut() || !page.isInside(x, y))
						continue;
					
					ViewElement region = page.findElementAt(evtType, x - page.offsetX, y - page.offsetY);
					if (region != null)
					{
						switch (evtType)
						{
						case CLICK:
							if (region.onClicked != null)
							{
								result = region.onClicked.copy();
								result.parentId = region.getQualifiedId();
							}
							break;
						case LONGPRESSED:
							if (region.onLongPressed != null)
							{
								result = region.onLongPressed.copy();
								result.parentId = region.getQualifiedId();
							}
							break;
						}
						if (result != null)
						{
							page.setFocusedElement(region);
							if (baseRect != null)
							{
								baseRect.left = (int)region.bounds.left + page.offsetX + region.scrollX;
								baseRect.top = (int)region.bounds.top + page.offsetY + region.scrollY;
								baseRect.right = baseRect.left + (int)region.bounds.width();
								baseRect.bottom = baseRect.top + (int)region.bounds.height();
							}
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 查找页面尺寸
	 */
	public IntOffset findSize(String pageId)
	{
		synchronized (lock)
		{
			// A linear search by page id. It returns the same IntOffset object held in sizes, so a
			// later measure that grows the entry also changes what the caller holds. It returns
			// null if the id was never measured.
			for (Iterator iter = sizes.iterator(); iter.hasNext();)
			{
				ObjectPair pair = (ObjectPair)iter.next();
				if (pair.matches(pageId))
				{
					IntOffset size = (IntOffset)pair.second;
					return size;
				}
			}
		}
		return null;
	}
	
	/**
	 * 查找指定位置的切换标签
	 */
	public ViewElement findTabAt(int x, int y)
	{
		ViewElement region = null;
		synchronized (lock)
		{
			//最后一页到第一页
			int n = tabItems.size() - 1;
			for (int i = n; i >= 0; i--)
			{
				Page page = (Page)tabItems.get(i);
				//选项卡肯定是全部命中测试
				if (!page.isVisible() || !page.isLaidOut())
					continue;
				// Only pages whose type is "Tab", in any letter case, count in this pass, and they
				// must contain the point.
				if (page.getPageType().equalsIgnoreCase("Tab") && page.isInside(x, y))
				{
					region = page.findElementAt(TouchEvent.CLICK, x - page.offsetX, y - page.offsetY);
					if (region != null && region.onClicked != null)
					{
						page.setSelectedElement(region);
						break;
					}
					// A hit without onClicked is dropped so that it is never returned and the
					// search continues on lower pages.
					region = null;
				}
			}
			//也可以继续点击其它普通页的元素
			if (region == null)
			{
				// Content pages are searched only if no tab element was clickable at the point.
				// The chosen element becomes its page's selected element, not the focused one as
				// in hitTest.
				n = items.size() - 1;
				for (int i = n; i >= 0; i--)
				{
					Page page = (Page)items.get(i);
					if (!page.isVisible() || !page.isLaidOut() || !page.isInside(x, y))
						continue;
					
					region = page.findElementAt(TouchEvent.CLICK, x - page.offsetX, y - page.offsetY);
					if (region != null && region.onClicked != null)
					{
						page.setSelectedElement(region);
						break;
					}
					region = null;
				}
			}
		}
		return region;
	}
	
	/**
	 * 删除所有列表项
	 */
	public void clearItems()
	{
		synchronized (lock)
		{
			// Only content pages are removed; tabs and recorded sizes stay.
			items.clear();
		}
	}
	
	/**
	 * 设置视图宽度
	 */
	public void setScrollX(int width)
	{
		synchronized (lock)
		{
			// prepare and measure pass this value to each page as its width.
			scrollX = width;
		}
	}
	
	/**
	 * 布局所有选项卡
	 */
	public void prepare(Paint paint)
	{
		synchronized (lock)
		{
			//布局选项卡
			float sx = scaleX.getScale();
			float sy = scaleY.getScale();
			// Each tab gets the current view size, padding and both scale factors before layout.
			// Content pages are laid out only in measure.
			for (Iterator iter = tabItems.iterator(); iter.hasNext();)
			{
				Page item = (Page)iter.next();
				item.setWidth(scrollX);
				item.setHeight(scrollY);
				item.setPadding(padding);
				item.layout(sx, sy, paint);
			}
		}
	}
	
	/**
	 * 设置四周边距
	 */
	public void setPadding(Margin margin)
	{
		synchronized (lock)
		{
			// A null margin leaves the padding unchanged. The store keeps its own Margin object
			// rather than the caller's.
			if (margin == null)
				return;
					
			padding.copyFrom(margin);
		}
	}
	
	/**
	 * 设置列表项内容
	 */
	public void setContent(String dataType, String text)
	{
		ArrayList modelItems = null;
		ArrayList selectorItems = null;
		Margin defPadding = new Margin();
		
		// Splitting and page building happen outside the lock. The finished lists are then swapped
		// in under the lock, so readers never see a half-built list.
		String[] array = TextUtils.splitByString(text, "[!page!]");
		if (array != null)
		{
			int count = array.length;
			modelItems = new ArrayList(count);
			selectorItems = new ArrayList();
			
			//生成项目
			int _width, _height;
			// A snapshot of view size and padding is taken once under the lock, and every new page
			// copies from it.
			synchronized (lock)
			{
				_width = scrollX;
				_height = scrollY;
				defPadding.copyFrom(padding);
			}
			
			for (int i = 0; i < count; i++)
			{
				Page item = new Page(dataType, array[i]);
				if (item != null)
				{
					String pageType = item.getPageType();
					
					item.width = _width;
					item.height = _height;
					item.padding.copyFrom(defPadding);
					
					// Pages with a null, empty or "Content" type (any case) become content pages;
					// every other type goes to the tab list.
					if (pageType == null || pageType.length() == 0 || pageType.equalsIgnoreCase("Content"))
						modelItems.add(item);
					else
						selectorItems.add(item);
				}
			}
		}
		
		//更新项目
		synchronized (lock)
		{
			// If the split returned null, both lists are just emptied and not replaced. Recorded
			// sizes are kept in either case.
			items.clear();
			tabItems.clear();
			if (modelItems != null)
				items = modelItems;
			if (selectorItems != null)
				tabItems = selectorItems;
		}
	}
	
	/**
	 * 测量子范围列表项并得到测试矩形的大小
	 */
	public boolean measure(int first, int count, Paint paint, Rect baseRect)
	{
		synchronized (lock)
		{
			//最后一项的索引值
			int n = items.size();
			
			//检查范围
			if (count < 0)
				count = n;
			
			// A negative count means every item. The range must fit the list: for example, first 2
			// and count 3 fail when there are 4 items, because 5 > 4.
			if ((first < 0) || (count < 0) || ((first + count) > n))
				return false;
			
			//布局选项卡
			float sx = scaleX.getScale();
			float sy = scaleY.getScale();
			//测量矩形范围
			int left = 0;
			// The union rectangle starts at (0, 0, 0, 0), so it always contains the origin. A
			// single page with bounds (10, 20, 300, 500) yields (0, 0, 300, 500).
			int top = 0;
			int right = 0;
			int bottom = 0;
			for (int i = first; i < first + count; i++)
			{
				Page page = (Page)items.get(i);
				
				page.setWidth(scrollX);
				page.setHeight(scrollY);
				page.setPadding(padding);
				page.layout(sx, sy, paint);
				//测量全部子元素
				if (left > page.bounds.left)
					left = page.bounds.left;
				if (top > page.bounds.top)
					top = page.bounds.top;
				if (right < page.bounds.right)
					right = page.bounds.right;
				if (bottom < page.bounds.bottom)
					bottom = page.bounds.bottom;
				
				//计算总大小
				int totalWidth = right - left;
				// The size is taken from the running union of the pages laid out so far, not from
				// this page alone.
				int totalHeight = bottom - top;
				boolean matched = false;
				// The stored size for a page id only ever grows. Each dimension keeps the larger
				// of the old and new value, and an id seen for the first time gets a new entry.
				for (Object it : sizes)
				{
					ObjectPair pair = (ObjectPair)it;
					if (pair.matches(page.pageId))
					{
						IntOffset size = (IntOffset)pair.second;
						if (size.offsetX < totalWidth)
							size.offsetX = totalWidth;
						if (size.offsetY < totalHeight)
							size.offsetY = totalHeight;
						matched = true;
						break;
					}
				} //for()
				if (!matched)
					sizes.add(new ObjectPair(page.pageId, new IntOffset(totalWidth, totalHeight)));
			}
			
			//返回测试结果
			if (baseRect != null)
			{
				// baseRect receives the union of every page measured in this call.
				baseRect.left = left;
				baseRect.top = top;
				baseRect.right = right;
				baseRect.bottom = bottom;
			}
		}
		return true;
	}
	
	/**
	 * 测量所有列表项并得到测试矩形的大小
	 */
	public boolean measureAll(Paint paint, Rect baseRect)
	{
		// A count of -1 tells measure to take every item from index 0.
		return measure(0, -1, paint, baseRect);
	}
	
	/**
	 * 替换全部列表项
	 */
	public boolean replaceItems(Page[] pages)
	{
		if (pages == null || pages.length == 0)
			return false;
		
		synchronized (lock)
		{
			// The first page's id names the group. Every existing item matching it is removed, and
			// the new pages, each given that id, are inserted where the first match stood. For
			// example, with [A, B, A, C] and new A pages, the list becomes [new pages..., B, C].
			String pageId = pages[0].pageId;
			
			//检查所有列表项的标识
			int index = -1;
			// The list size is read before removal. If the list started empty, the pages go in at
			// 0. If it was not empty and held no match, nothing is inserted and false is returned.
			int lastIndex = items.size();
			
			for (int i = 0; i < items.size(); i++)
			{
				Page item = (Page)items.get(i);
				if (item.matchesPageId(pageId))
				{
					//新项目的目标位置
					if (index < 0)
						index = i;
					//删除项目
					items.remove(i);
					// Stepping back re-examines the item that shifted into slot i after the
					// removal.
					i--;
				}
			}
			//列表已空时的处理
			if (lastIndex == 0 && index < 0)
				index = 0;
			
			//保证执行插入操作
			if (index >= 0)
			{
				int count = pages.length;
				for (int i = 0; i < count; i++)
				{
					Page item = pages[i];
					item.pageId = pageId;
					items.add(index++, item);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 插入多个列表项
	 */
	public boolean insertItems(Page[] pages, int index)
	{
		if (pages == null || pages.length == 0)
			return false;
		
		boolean result = false;
		synchronized (lock)
		{
			// An index equal to the size appends. An index out of range leaves the list unchanged
			// and returns false.
			if ((index >= 0) && (index <= items.size()))
			{
				int count = pages.length;
				for (int i = 0; i < count; i++)
					items.add(index + i, pages[i]);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 得到项目总数
	 */
	public int getItemCount()
	{
		int count;
		synchronized (lock)
		{
			count = items.size();
		}
		return count;
	}
	
	/**
	 * 设置视图高度
	 */
	public void setScrollY(int height)
	{
		synchronized (lock)
		{
			scrollY = height;
		}
	}
	
	/**
	 * 删除所有相同标识的项目
	 */
	public boolean removeItems(String pageId)
	{
		synchronized (lock)
		{
			//查找要删除的项目
			for (int i = 0; i < items.size(); i++)
			{
				Page item = (Page)items.get(i);
				if (item.matchesPageId(pageId))
				{
					//删除项目
					items.remove(i);
					// Stepping back keeps the item that shifted into slot i from being skipped.
					i--;
				}
			}
		}
		return false;
	}
	
	/**
	 * 替换全部选项卡
	 */
	public boolean replaceTabs(Page[] pages)
	{
		if (pages == null || pages.length == 0)
			return false;
		
		synchronized (lock)
		{
			// Same rules as replaceItems, applied to the tab list.
			String pageId = pages[0].pageId;
			
			//检查所有列表项的标识
			int index = -1;
			int lastIndex = tabItems.size();
			
			for (int i = 0; i < tabItems.size(); i++)
			{
				Page item = (Page)tabItems.get(i);
				if (item.matchesPageId(pageId))
				{
					//新项目的目标位置
					if (index < 0)
						index = i;
					//删除项目
					tabItems.remove(i);
					i--;
				}
			}
			//列表已空时的处理
			if (lastIndex == 0 && index < 0)
				index = 0;
			
			//保证执行插入操作
			if (index >= 0)
			{
				int count = pages.length;
				for (int i = 0; i < count; i++)
				{
					Page item = pages[i];
					item.pageId = pageId;
					tabItems.add(index++, item);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 得到选项卡总数
	 */
	public int getTabCount()
	{
		int count;
		synchronized (lock)
		{
			count = tabItems.size();
		}
		return count;
	}
	
	/**
	 * 得到一个列表项
	 */
	public Page getItem(int index)
	{
		synchronized (lock)
		{
			Page item = null;
			// An index out of range returns null instead of throwing.
			if ((index >= 0) && (index < items.size()))
				item = (Page)items.get(index);
			return item;
		}
	}
	
	/**
	 * 添加多个列表项
	 */
	public boolean appendItems(Page[] items)
	{
		//新项目的位置应该是右端
		int pos = getItemCount();
		// The count is read under one lock and the insert takes it again, so the pages land at the
		// end as the list stood at the time of the count.
		return insertItems(items, pos);
	}
	
	/**
	 * 根据标识查找多个列表项
	 */
	public Page[] findItemsByName(String pageId)
	{
		//找到所有列表项
		ArrayList list = new ArrayList(4);
		if (pageId != null)
		{
			synchronized (lock)
			{
				for (Iterator iter = items.iterator(); iter.hasNext();)
				{
					Page item = (Page)iter.next();
					// Matches by case-insensitive comparison with getPageId, not by matchesPageId
					// as other methods do.
					if (pageId.equalsIgnoreCase(item.getPageId()))
						list.add(item);
				}
			}
		}
		//生成数组
		Page[] result = null;
		int total = list.size();
		// A null pageId or no match yields null, not an empty array.
		if (total > 0)
		{
			result = new Page[total];
			for (int i = 0; i < total; i++)
				result[i] = (Page)list.get(i);
		}
		return result;
	}
	
	/**
	 * 得到水平缩放系数
	 */
	public float getScaleX()
	{
		// Read without taking the lock.
		return scaleX.getScale();
	}
	
	/**
	 * 得到一个选项卡
	 */
	public Page getTab(int index)
	{
		synchronized (lock)
		{
			Page tab = null;
			if ((index >= 0) && (index < tabItems.size()))
				tab = (Page)tabItems.get(index);
			return tab;
		}
	}
	
	/**
	 * 得到垂直缩放系数
	 */
	public float getScaleY()
	{
		return scaleY.getScale();
	}
	
	/**
	 * 取消所有页面的被选元素
	 */
	public void clearSelection()
	{
		synchronized (lock)
		{
			for (int i = 0, n = tabItems.size(); i < n; i++)
			{
				Page selTab = (Page)tabItems.get(i);
				selTab.setSelectedElement((ViewElement)null);
			}
			for (int i = 0, n = items.size(); i < n; i++)
			{
				Page selItem = (Page)items.get(i);
				selItem.setSelectedElement((ViewElement)null);
			}
			//同时清除上次点中的项目和元素
			lastHitItem = null;
			// Clearing these makes the next dispatchTouch search all pages afresh.
			lastHitRegion = null;
		}
	}
	
	/**
	 * 获得项目的页面标识数组
	 */
	public String[] getNames()
	{
		//找到所有不同的页面标识
		ArrayList list = new ArrayList(16);
		synchronized (lock)
		{
			for (Iterator iter = items.iterator(); iter.hasNext();)
			{
				Page item = (Page)iter.next();
				//确定列表中没有相同的页面标识
				boolean matched = false;
				// Ids are deduplicated with matchesPageId. Each id appears once, in order of first
				// appearance, and the method returns null when there are no items.
				for (Iterator iter2 = list.iterator(); iter2.hasNext();)
				{
					String name = (String)iter2.next();
					if (item.matchesPageId(name))
					{
						matched = true;
						break;
					}
				}
				if (!matched)
					list.add(item.pageId);
			}
		}
		//生成数组
		String[] result = null;
		int count = list.size();
		if (count > 0)
		{
			result = new String[count];
			for (int i = 0; i < count; i++)
				result[i] = (String)list.get(i);
		}
		return result;
	}
	
}
