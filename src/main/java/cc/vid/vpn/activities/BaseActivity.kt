/*
 * Open AppCompatActivity subclass with no members; SettingsActivity extends it.
 */
package cc.vid.vpn.activities

import android.support.v7.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
