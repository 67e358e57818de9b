// Stand-in for the host platform's conversion event args (after field mapping; carries no data the callers read).
package kd.bos.entity.botp.plugin.args;

public class AfterFieldMappingEventArgs {
}
