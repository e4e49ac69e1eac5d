/*
 * Asks TileScaleGrid for the fitting level for the value passed as flow and returns it as "Scale".
 * If findFitLevel throws, the exception is logged, response stays unset and completion is still
 * reported.
 */
package cc.sync;

import common.apkinfo.Result;
import common.util.KeyedList;
import map.view.TileScaleGrid;

class MapScaleAction implements RequestHandler {
	final WebActionDispatcher owner;

	MapScaleAction(WebActionDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public Result dispatch(int flow, long content, Object data, long seq, Object extra) {
		Result result = new Result();
		result.cancelled = false;
		try {
			int scale = TileScaleGrid.findFitLevel(flow);
			result.response = new KeyedList(1, KeyedList.defaultMatcher);
			result.response.put("Scale", Integer.valueOf(scale));
		} catch (Exception e) {
			e.printStackTrace();
		}
		result.complete = true;
		return result;
	}
}
