package common.apkinfo;

// 句柄工厂,用于根据指定的路径生成对应的处理结果
public interface HandlerFactory
{
        // 为指定节点生成处理结果
        Status create(
        		String xmlPath,
        		String nodeName,
        		String nodeText,
        		int xmlDepth,
        		char  elementType,
        		DelayedHandler parentHandler,
        		RequestSender sender,
        		Object userData);
      
}
