/*
 * Ties a FlowView to two date-time callback fields that start out null.
 */
package cc.view;

import common.apkinfo.DateTime;

// 滚动数据绑定
public class FlowBinding
{
    final FlowView view;
    
    DateTime firstCallback;
    
    DateTime secondCallback;
    
    protected FlowBinding(FlowView view)
    {
        this.view=view;
        firstCallback=null;
        secondCallback=null;
    }
}
