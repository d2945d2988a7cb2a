/*
 * Immutable pair holding a player adapter and a match condition.
 */
package app.capability;

import app.cache.net.MatchCondition;

public final class SourceResult
{
public final PlayerAdapter adapter;
public final MatchCondition condition;

public SourceResult(PlayerAdapter paramPlayerAdapter, MatchCondition paramAttemptCondition)
{
this.adapter = paramPlayerAdapter;
this.condition = paramAttemptCondition;
 }
}
