/*
 * Checks a MessageSender in two hops. Mode 0, on the calling thread, hands a mode 1 task to the
 * sender's executor only if it is ready and not stopped. Mode 1 re-checks, because the state may
 * change before it runs. It then sends a web_page_state message and closes the sender when send
 * returns anything but 1.
 */
package app.system;

public final class StateCheckTask implements Runnable {
    public final int mode;
    public final MessageSender task;

    public StateCheckTask(MessageSender task, int mode) {
        this.mode = mode;
        this.task = task;
    }

     @Override
     public final void run() {
         switch (mode) {
             case 0: {
                 MessageSender task = this.task;
                 if (task.stopped || !task.ready) return;
                 task.executor.execute(new StateCheckTask(task, 1));
                 return;
             }
             case 1:
             default:
                 MessageSender task = this.task;
                 if (!task.stopped && task.ready && task.transport.send(task.buildMessage("web_page_state", true, null)) != 1) task.close();
                 return;
         }
     }
}
