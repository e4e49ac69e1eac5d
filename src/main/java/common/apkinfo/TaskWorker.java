package common.apkinfo;

import android.util.Log;

class TaskWorker extends Thread {

    final NetworkClient manager;
    protected String sectionName = null;

    public TaskWorker(NetworkClient mgr, String name) {
        super();
        manager = mgr;
        sectionName = name;
    }

    @Override
    public void run() {
        int net = 0;
        try {
            Log.w(getClass().getSimpleName(), "picking section...");
            TaskItem section = null;
            synchronized (manager.lock) {
                if (sectionName != null) {
                    for (Object taskObj : manager.queue) {
                        Task task = (Task) taskObj;
                        if (task.name.equalsIgnoreCase(sectionName)) {
                            for (Object itemObj : task.steps) {
                                TaskItem item = (TaskItem) itemObj;
                                if (item.state != TaskRunState.READY
                                        && item.state != TaskRunState.ERROR)
                                    continue;
                                item.state = TaskRunState.RUNNING;
                                section = task.copyStep(item);
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            while (section != null) {
                if (net == 0) {
                    Result result = manager.sender.send("RequestS0", 0, 0L, null, 0L,
                            manager.userData);
                    if (result != null && result.response != null) {
                        net = (Integer) result.response.getAt(0);
                        if (net == 0) {
                            Log.e(getClass().getSimpleName(),
                                    String.format("net creation error"));
                            break;
                        } else
                            manager.addPending(net, section.name);
                    }
                }
                // 处理 section
                boolean ok = manager.processStep(section, net, '\u0001');
                TaskRunState status = section.state;
                TaskInfo info = section.toInfo();
                TaskItem next = null;
                int done_count = 0, error_count = 0, total = 0;
                synchronized (manager.lock) {
                    // 更新保存到列表
                    for (int i = 0, count = manager.queue.size(); i < count; i++) {
                        Task task = (Task) manager.queue.get(i);
                        if (task.name.equalsIgnoreCase(sectionName)) {
                            task.updateStep(section.index, section.state, section.retries);
                            total = task.steps.size();
                            for (Object itemObj : task.steps) {
                                TaskItem item = (TaskItem) itemObj;
                                switch (item.state) {
                                    case DONE:
                                        done_count++;
                                        break;
                                    case ERROR:
                                        error_count++;
                                        break;
                                    default:
                                        if (ok && next == null) {
                                            if (item.state == TaskRunState.READY
                                                    || item.state == TaskRunState.ERROR) {
                                                // 如果不是最后读取失败的话则尝试下一项读取
                                                item.state = TaskRunState.RUNNING;
                                                next = task.copyStep(item);
                                            }
                                        }
                                }
                            }
                            if (done_count == total)
                                task.state = TaskRunState.DONE;
                            else if (error_count != 0)
                                task.state = TaskRunState.ERROR;
                            status = task.state;
                            break;
                        }
                    }
                }
                if (manager.callbacks.size() > 0) {
                    info.setCode(ErrorCode.OK);
                    switch (status) {
                        case RUNNING:
                            info.status = TaskState.RUNNING;
                            break;
                        case DONE:
                            info.status = TaskState.DONE;
                            break;
                        case ERROR:
                            info.status = TaskState.ERROR;
                            break;
                        default:
                            break;
                    }
                    info.count = total;
                    info.size = done_count;
                    info.priority = error_count;
                    // 通知明细数据已经更新完毕
                    for (Object obj : manager.callbacks) {
                        CallbackEntry ce = (CallbackEntry) obj;
                        if (!ce.listener.handle(section, info, ce.token))
                            break;
                    }
                }
                section = next;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 处理出错的任务以 ERROR 结束，调度线程不必等到超时
            synchronized (manager.lock) {
                for (Object taskObj : manager.queue) {
                    Task task = (Task) taskObj;
                    if (task.name.equalsIgnoreCase(sectionName))
                        task.state = TaskRunState.ERROR;
                }
            }
        }
        if (net != 0) {
            manager.removePending(net);
            // 被动停止后穿话释放
            try {
                Log.w(getClass().getSimpleName(), String.format("release net : %d", net));
                manager.sender.send("RequestS1", net, 0L, null, 0L, manager.userData);
            } catch (VirtualMachineError e1) {
                e1.printStackTrace();
            }
        }
    }
}
