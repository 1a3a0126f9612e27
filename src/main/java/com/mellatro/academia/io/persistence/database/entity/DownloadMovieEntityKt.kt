package com.mellatro.academia.io.persistence.database.entity
