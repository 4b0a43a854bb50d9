package oracle.apps.fnd.wf.bes;

import com.sun.java.util.collections.ArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.apps.fnd.common.VersionInfo;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.CLOB;

/**
 * This class provides various utilities to be leveraged by the Business Event System framework.
 */
class Utilities {

    //---------------------------------------------------------------------------------------------
    // Static variables

    public static final String RCS_ID = "$Header: Utilities.java 26.8 2003/11/01 00:13:19 devuser ship $";
    /**
     * The call runs once, when the class is initialized, and its result is kept in this constant.
     */
    public static final boolean RCS_ID_RECORDED =
            VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");

    /**
     * Task manager helps to manage background task execution.
     *
     * STATIC, so that it is truly application-wide.
     *
     * @see oracle.apps.fnd.wf.bes.Utilities.Task
     * @see oracle.apps.fnd.wf.bes.Utilities.TaskRequest
     */
    private static TaskManager taskManager = new TaskManager();

    //---------------------------------------------------------------------------------------------
    // Non-public methods

    /**
     * Does not throw any exception.
     */
    static void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ex) {
                // do nothing
            }
        }
    }
    /**
     * Creates a CLOB temporarily.
     */
    static CLOB createTemporaryCLOB(Connection connection) throws SQLException {
        OracleCallableStatement stmt = null;
        CLOB clob = null;

        try {
            String sql =  "BEGIN /* $Header: Utilities.java 26.8 2003/11/01 00:13:19 devuser ship $ */\n" +
                          "  dbms_lob.createTemporary(lob_loc => :LOB_LOCATOR,\n" +
                          "                           cache   => true);\n" +
                          "END;";

            stmt = (OracleCallableStatement)connection.prepareCall(sql);
            stmt.clearDefines();                   // release previous resources; just to be safe
            // Parameter 1 is the :LOB_LOCATOR bind. It is registered as a CLOB out parameter so
            // getCLOB(1) can return the locator that the block creates.
            stmt.registerOutParameter(1, Types.CLOB);
            stmt.executeUpdate();
            clob = stmt.getCLOB(1);
        } finally {
            // The statement is closed whether or not the block succeeded. Closing it does not
            // release the temporary LOB; pair each created CLOB with freeTemporaryCLOB.
            closeStatement(stmt);
        }

        // Returns the CLOB read back from the out parameter.
        return(clob);
    }
    /**
     * Writes data into the given CLOB.
     */
    static void writeStringToCLOB(CLOB clob, String data) throws SQLException, IOException {
        // write the data
        if (data != null) {
            // A null data argument writes nothing and leaves the CLOB as it was.
            Writer writer = clob.getCharacterOutputStream();
            writer.write(data);
            writer.flush();
            writer.close();
        }
    }
    /**
     * Reads data from the CLOB and returns it as one big String. Any Exception generated here should
     * be treated as fatal.
     */
    static String readStringFromCLOB(CLOB clob) throws SQLException, IOException {
        // interrogate the CLOB to get information about it before we read the data
        long lengthLong = clob.length();
        // A zero-length CLOB yields null, not an empty string.
        if (lengthLong == 0L) {
            return(null);
        }
        // The length must fit an int for the StringBuffer capacity and the cast below. Rejecting
        // it here keeps the cast from silently truncating.
        if (lengthLong > (long)Integer.MAX_VALUE) {
            throw new IOException("the length of the CLOB is greater than " + Integer.MAX_VALUE);
        }
        // this is safe because of the previous test
        int length = (int)lengthLong;

        // prepare objects to receive data
        StringBuffer buffer = new StringBuffer(length);
        BufferedReader reader = new BufferedReader(clob.getCharacterStream());
        // Example: a 100-character CLOB whose reported buffer size is 32768 gets a 100-char array.
        // Since length is at least 1 here, the array is never smaller than one char when the
        // reported size is positive.
        int readBufferSize = clob.getBufferSize();
        // CLOBReader optimization - make the read buffer size no more than the size of the CLOB
        if (length < readBufferSize) {
            readBufferSize = length;
        }
        char[] chars = new char[readBufferSize];

        // read the data
        try {
            while(true) {
                // A read may return fewer characters than requested. The loop runs until end of stream
                // (-1) and appends only the count actually read, rather than trusting the length.
                int numCharactersRead = reader.read(chars, 0, chars.length);
                if (numCharactersRead == -1) {
                    break;
                }
                // append to what we have so far
                buffer.append(chars, 0, numCharactersRead);
            }
        } finally {
            reader.close();
        }

        return(buffer.toString());

    }
    /**
     * Frees a temporary CLOB; does nothing when the CLOB is null.
     */
    static void freeTemporaryCLOB(CLOB clob) throws SQLException {
        // A null CLOB is a no-op, so this can be called unconditionally from cleanup code.
        if (clob != null) {
            OracleCallableStatement stmt = null;

            try {
                // The free is issued on the CLOB's own connection. Temporary LOBs belong to the
                // database session that created them.
                Connection connection = clob.getConnection();

                String sql =  "BEGIN /* $Header: Utilities.java 26.8 2003/11/01 00:13:19 devuser ship $ */\n" +
                              "  dbms_lob.freeTemporary(lob_loc => :LOB_LOCATOR);\n" +
                              "END;";

                stmt = (OracleCallableStatement)connection.prepareCall(sql);
                stmt.setCLOB(1, clob);
                stmt.executeUpdate();
            } finally {
                closeStatement(stmt);
            }
        }
    }
    /**
     * Returns the application-wide task manager.
     */
    static TaskManager getTaskManager() {
        // Every caller shares this single static instance, so duplicate-name checks apply across
        // the whole application.
        return taskManager;
    }
    //---------------------------------------------------------------------------------------------
    // Inner classes

    /**
     * Task encapsulates the information required to execute a name runnable block. The whole
     * purpose of this wrapper is to provide a predictable way to get the name so that the task
     * shows up in the task list with a meaningful label.
     */
    static class Task {
        private String name;
        private Runnable runnable;
    
        /**
         * Both arguments are rejected when null, so getName and getRunnable never return null.
         * exists() relies on this when it calls getName().equals.
         */
        public Task(String name, Runnable runnable) {
            if (name == null) {
                throw new IllegalArgumentException("name cannot be null");
            }
            if (runnable == null) {
                throw new IllegalArgumentException("runnable cannot be null");
            }
    
            this.name = name;
            this.runnable = runnable;
        }
    
        public String getName() {
            return name;
        }
    
        Runnable getRunnable() {
            return runnable;
        }
    }

    /**
     * TaskRequest is a tracking object used to manage the state of task executions.
     *
     * The default constructor is NOT public because only the TaskManager should be able to create
     * these objects.
     */
    static class TaskRequest {
        /**
         * Status moves from READY to RUNNING, then to COMPLETED or ERROR. Only the runner built in
         * TaskManager.execute changes it.
         */
        public static final int READY = 0;
        public static final int RUNNING = 1;
        public static final int COMPLETED = 2;
        public static final int ERROR = 4;
    
        private Task task;
        private int status;
        private Thread thread;
        private Exception exception;
    
        /**
         * Constructor.
         */
        TaskRequest(Task task) {
            this.task = task;
            status = READY;
        }
    
        public Task getTask() {
            return task;
        }
    
        public synchronized int getStatus() {
            return status;
        }
    
        synchronized void setStatus(int status) {
            this.status = status;
        }
    
        Thread getThread() {
            return thread;
        }
    
        /**
         * The thread is set before it is started and is not changed afterwards.
         */
        void setThread(Thread thread) {
            this.thread = thread;
        }
    
        public synchronized Exception getException() {
            return exception;
        }
    
        synchronized void setException(Exception exception) {
            this.exception = exception;
        }
    }

    /**
     * TaskManager helps to manage background task execution. Each task is run on its own thread
     * and tracked as a TaskRequest until it finishes.
     *
     * The default no-args constructor is public, which allows this to be instantiated and used
     * at will.
     */
    static class TaskManager {
    
        /**
         * This list holds only requests whose thread has not finished. The runner removes its
         * entry when it ends. Access is guarded by this TaskManager's monitor.
         */
        private ArrayList taskRequests = new ArrayList();
    
        /**
         * Constructor.
         */
        public TaskManager() {
        }
    
        /**
         * Returns how many tasks are being managed. 
         *
         * @return  number of tasks
         */
        public synchronized int getTaskRequestCount() {
            return taskRequests.size();
        }
    
        /**
         * Checks if any TaskRequests exist with the same name as that of the Task provided.
         *
         * @return  true=TaskRequest with same name exists; false=TaskRequest with same name does
         *          not exist
         */
        public synchronized boolean exists(Task task) {
            return exists(task.getName());
        }
    
        /**
         * Checks if any TaskRequests exist with the same name provided.
         *
         * @return  true=TaskRequest with same name exists; false=TaskRequest with same name does
         *          not exist
         */
        public synchronized boolean exists(String taskName) {
            boolean exists = false;
            for (int i=0; i<taskRequests.size(); i++) {
                TaskRequest taskRequest = (TaskRequest)taskRequests.get(i);
                // Names are compared exactly, including case. Finished requests were already
                // removed, so only pending or running tasks count.
                if (taskRequest.getTask().getName().equals(taskName)) {
                    exists = true;
                    break;
                }
            }
            return exists;    
        }
    
        /**
         * Executes the task with duplicates allowed, so a new TaskRequest is always started.
         *
         * @return  the newly started TaskRequest
         */
        public synchronized TaskRequest execute(Task task) {
            return execute(task, true);
        }
    
        /**
         * Optional execution check: when duplicates are not allowed, execution is allowed only if
         * no other TaskRequest with the same name exists. When duplicates are allowed, a new
         * TaskRequest is always started.
         *
         * @return  the newly started TaskRequest; null when no new TaskRequest was created because
         *          of failed execution rules
         */
        public synchronized TaskRequest execute(Task task, boolean allowDuplicates) {
            // The check and addTaskRequest both run under this object's lock, since execute is
            // synchronized and the lock is reentrant. Two callers that disallow duplicates
            // therefore cannot both start the same name.
            if (!allowDuplicates && exists(task)) {
                // return null because no new TaskRequest was created
                return null;
            }
    
            TaskRequest taskRequest = new TaskRequest(task);
            // The anonymous Runnable below can only capture a final local.
            final TaskRequest taskRequest2 = taskRequest;
    
            Runnable runnable = new Runnable() {
                public void run() {
                    // Only Exception is caught. An Error still passes through the finally, which
                    // removes the request from the list. The caller's TaskRequest reference keeps
                    // its final status after removal.
                    try {
                        // indicate that the task is running
                        taskRequest2.setStatus(TaskRequest.RUNNING);
    
                        // run the task
                        taskRequest2.getTask().getRunnable().run();
    
                        // indicate that the task completed successfully
                        taskRequest2.setStatus(TaskRequest.COMPLETED);
                    } catch (Exception ex) {
                        // indicate that the task has encountered an error
                        synchronized(taskRequest2) {
                            // Status and exception are set together under the request's lock, so a
                            // reader synchronized on the request sees ERROR only alongside its
                            // exception.
                            taskRequest2.setStatus(TaskRequest.ERROR);
                            taskRequest2.setException(ex);
                        }
                    } finally {
                        // the task has completed by some means
                        removeTaskRequest(taskRequest2);
                    }
                }
            };
    
            // Every task thread gets this same name; the Task name is not used for it.
            Thread thread = new Thread(runnable, "Task Request Thread");
            taskRequest.setThread(thread);
    
            // The request is added before the thread starts, so the finishing thread's remove
            // always finds the entry.
            addTaskRequest(taskRequest);
    
            // start up the thread
            thread.start();
    
            // return the task request
            return taskRequest;
        }
    
        private synchronized void addTaskRequest(TaskRequest taskRequest) {
            taskRequests.add(taskRequest);
        }
    
        private synchronized void removeTaskRequest(TaskRequest taskRequest) {
            taskRequests.remove(taskRequest);
        }
    }
    //---------------------------------------------------------------------------------------------
}
