/*
 * Shows a notification after a delay by running a job through the platform JobScheduler. schedule
 * builds a job whose extras carry title, message and id, and cancel and cancelAll remove pending
 * jobs. Each job ID is the package name's hash plus a caller ID, so schedule and cancel must be
 * given the same caller ID to reach the same job. When the job runs, onStartJob starts a thread
 * that reads the extras, posts the notification through NotificationUtils and then reports the job
 * finished.
 */
package jp.co.valmevia.notificationsupport;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.MessagingUnityPlayerActivity;

public class MyNotificationJobService extends JobService {

    /**
     * Uses caller ID -1, the same one the one-argument cancel removes, with no delay and the
     * default deadline.
     */
    public static void schedule(Context context, PersistableBundle bundle) {
        schedule(-1, context, bundle, 0, 0);
    }

    /**
     * Non-positive values fall back: latency becomes 0 and the deadline window 30000 ms. For
     * latency 5000 and deadline 0, the job may run from 5000 ms and must run by 35000 ms.
     */
    public static void schedule(int jobId, Context context, PersistableBundle bundle, long latencyMillis, long deadLineMillis) {
        if (latencyMillis <= 0) {
            latencyMillis = 0;
        }
        if (deadLineMillis <= 0) {
            deadLineMillis = 30000;
        }
        ComponentName jobComponent = new ComponentName(context, MyNotificationJobService.class);
        // The sum is plain int addition and wraps on overflow, matching what cancel computes for
        // the same caller ID.
        JobInfo jobInfo = new JobInfo.Builder(getBaseJobId(context) + jobId, jobComponent)
                .setExtras(bundle)
                .setMinimumLatency(latencyMillis)
                .setOverrideDeadline(latencyMillis + deadLineMillis)
                .build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling with an ID that is already pending replaces that job.
        jobScheduler.schedule(jobInfo);
    }

    /**
     * 既定のID(-1)で登録されたタスクをキャンセルします。
     *
     * @param context コンテキスト
     */
    public static void cancel(Context context) {
        cancel(-1, context);
    }

    public static void cancel(int jobId, Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The ID is rebuilt exactly as schedule builds it, so only the job with this caller ID is
        // removed.
        jobScheduler.cancel(getBaseJobId(context) + jobId);
    }

    /**
     * 実行待ち状態のタスクを全てキャンセルします。
     *
     * @param context コンテキスト
     */
    public static void cancelAll(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Removes every pending job of this app, including jobs not scheduled through this class.
        jobScheduler.cancelAll();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        //別スレッドで通知を登録する
        Thread t = new Thread(new MyNotificationRunnable(jobParameters));
        t.start();

        // Returning true tells the scheduler the work goes on in another thread, which must call
        // jobFinished itself.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        jobFinished(jobParameters, false);
        // False asks the scheduler not to reschedule the stopped job.
        return false;
    }

    /**
     * An inner (non-static) class so that run can call the service's registNotification and
     * jobFinished.
     */
    private class MyNotificationRunnable implements Runnable {
        private JobParameters mParams;

        public MyNotificationRunnable(JobParameters jobParams) {
            mParams = jobParams;
        }

        @Override
        public void run() {
            registNotification(mParams);
            // Reports completion only after the notification has been posted, without asking for a
            // retry.
            jobFinished(mParams, false);
        }
    }

    private void registNotification(JobParameters mParams) {
        PersistableBundle bundle = mParams.getExtras();
        String msg = bundle.getString("message");
        Log.d("Notification","registNotification : "+msg);
        // A job without a message posts nothing but is still reported finished by the caller.
        if (!TextUtils.isEmpty(msg)) {
            Intent intent = new Intent(this, MessagingUnityPlayerActivity.class);
            String title = bundle.getString("title");
            if(TextUtils.isEmpty(title)) {
                String packageName = this.getPackageName();
                int appNameId = this.getResources().getIdentifier("app_name", "string", packageName);
                title = getString(appNameId);
            }
            // A missing id reads as -1 and so becomes NOTIFICATION_ID, as does any negative value.
            int id = bundle.getInt("id",-1);
            if(id < 0) {id = MyAppDefinition.NOTIFICATION_ID;}
            NotificationUtils.SetNotification(this, intent, id, title, msg,"s_icon","l_icon");
        }
    }

    private static int getBaseJobId(Context context) {
        return context.getPackageName().hashCode();
    }
}
