package zalmerio.eye.jobs.builders;

/**
 * Builds a group job (ZalmeRioQueueGroupJob) whose child jobs are built by single job builders
 * and point at the group by its id.
 */
public abstract class ZalmeRioMultiJobBuilder extends ZalmeRioJobBuilder
{
}
