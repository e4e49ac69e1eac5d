/*
 * Package-private list of four rendering modes, from no rendering to navigation.
 */
package map.view;

enum RenderMode {
   NoRender,
   Fast,
   Detail,
   Navigation;
}
