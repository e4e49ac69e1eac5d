/*
 * Where an entry's bitmap lives; with NULL, release recycles it directly.
 */
package common.ui.view;

public enum CacheLevel
{
  NULL, 
  TEMPORARY, 
  PERSISTENCE;
}
