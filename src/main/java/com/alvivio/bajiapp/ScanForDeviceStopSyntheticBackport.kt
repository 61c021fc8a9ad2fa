package com.alvivio.bajiapp
