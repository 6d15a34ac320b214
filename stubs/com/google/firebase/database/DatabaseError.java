// Stand-in for com.google.firebase.database.DatabaseError (Firebase is not served here). The in-process
// database never cancels a read, so no error is ever made; the type exists for ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError
{
}
