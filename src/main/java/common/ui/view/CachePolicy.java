/*
 * How fetch keeps loaded bitmaps: AUTO by size, EVER and CACHE always, NO_CACHE never.
 */
package common.ui.view;

public enum CachePolicy
{
  AUTO, 
  EVER, 
  NO_CACHE, 
  CACHE;
}
