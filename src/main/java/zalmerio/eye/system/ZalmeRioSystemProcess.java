package zalmerio.eye.system;

/**
 * Marks the work that runs as a system process: it is listed, with its ZalmeRioSystemProcessInfo,
 * in the processes registry of ZalmeRioSystemMnager.
 */
public interface ZalmeRioSystemProcess
{
}
