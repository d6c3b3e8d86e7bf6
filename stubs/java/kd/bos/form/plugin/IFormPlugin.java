// Stand-in for the host platform's form plug-in marker interface (kd.bos), written from this repo's callers.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
